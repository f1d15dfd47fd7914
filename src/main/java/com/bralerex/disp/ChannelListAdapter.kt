/*
 * Feeds a RecyclerView with a flat list made of group header rows and channel rows. submit
 * replaces the whole list. updateValues then patches live readings in place, matching them by
 * indexChannel, and redraws only the rows that changed. channelIds lists the ids that updateValues
 * can match. Header button taps and taps on editable channel rows go to the two constructor
 * callbacks.
 */
package com.bralerex.disp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bralerex.disp.api.WebGroup
import com.bralerex.disp.api.WebGroupChannel
import com.bralerex.disp.databinding.ItemChannelBinding
import com.bralerex.disp.databinding.ItemChannelsToolbarBinding

class ChannelListAdapter(
    private val onReadGroup: (WebGroup) -> Unit,
    private val onEditChannel: (ChannelListItem.Channel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the adapter's own list: submit refills it, and updateValues changes the Channel
     * items inside it.
     */
    private val items = mutableListOf<ChannelListItem>()

    fun submit(list: List<ChannelListItem>) {
        items.clear()
        items.addAll(list)
        // The list is swapped wholesale with no diffing, so every row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Only channels with a non-negative indexChannel whose id is a map key are touched, and
     * missing keys keep their old value. For example, given {3 -> "21.5"}, a row with indexChannel
     * 3 showing "20" becomes "21.5" and only its position is notified, while a row with
     * indexChannel -1 is skipped.
     */
    fun updateValues(valuesByChannel: Map<Int, String>) {
        items.forEachIndexed { index, item ->
            if (item is ChannelListItem.Channel) {
                val channelId = item.channel.indexChannel
                if (channelId >= 0 && valuesByChannel.containsKey(channelId)) {
                    // A null mapped value becomes an empty string, which ChannelVH shows as a
                    // dash.
                    val value = valuesByChannel[channelId] ?: ""
                    if (item.liveValue != value) {
                        item.liveValue = value
                        notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Negative ids are dropped and duplicates are collapsed, so rows with indexChannel 5, 5, -1, 2
     * give [5, 2].
     */
    fun channelIds(): List<Int> =
        items.filterIsInstance<ChannelListItem.Channel>()
            .map { it.channel.indexChannel }
            .filter { it >= 0 }
            .distinct()

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is ChannelListItem.Toolbar -> TYPE_TOOLBAR
            is ChannelListItem.Channel -> TYPE_CHANNEL
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_TOOLBAR inflates a channel row.
        return if (viewType == TYPE_TOOLBAR) {
            val binding = ItemChannelsToolbarBinding.inflate(inflater, parent, false)
            ToolbarVH(binding)
        } else {
            val binding = ItemChannelBinding.inflate(inflater, parent, false)
            ChannelVH(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The casts rely on getItemViewType and onCreateViewHolder pairing each item kind with its
        // holder type.
        when (item) {
            is ChannelListItem.Toolbar -> (holder as ToolbarVH).bind(item)
            is ChannelListItem.Channel -> (holder as ChannelVH).bind(item)
        }
    }

    companion object {
        private const val TYPE_TOOLBAR = 0
        private const val TYPE_CHANNEL = 1
    }

    inner class ToolbarVH(private val binding: ItemChannelsToolbarBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ChannelListItem.Toolbar) {
            // Both branches set visibility, so a recycled holder never keeps the previous row's
            // building name.
            if (item.buildingName.isNotBlank()) {
                binding.textBuildingName.text = item.buildingName
                binding.textBuildingName.visibility = View.VISIBLE
            } else {
                binding.textBuildingName.visibility = View.GONE
            }
            binding.textDeviceName.text = item.deviceName
            binding.textChannelsTitle.text = item.group.name.ifBlank { "Группа" }
            // The listener is reassigned on each bind so it captures this item's group.
            binding.btnReadGroup.setOnClickListener { onReadGroup(item.group) }
        }
    }

    inner class ChannelVH(private val binding: ItemChannelBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ChannelListItem.Channel) {
            val ch = item.channel
            // A blank name falls back to a label built from ch.id, not from indexChannel.
            binding.textChannelName.text = ch.name.ifBlank { "Канал ${ch.id}" }
            binding.textChannelValue.text = item.liveValue.ifBlank { "—" }
            if (ch.info.isNotBlank()) {
                binding.textChannelInfo.text = ch.info
                binding.textChannelInfo.visibility = View.VISIBLE
            } else {
                binding.textChannelInfo.visibility = View.GONE
            }
            // Both branches set a background, so recycled rows do not keep the editable colour.
            if (item.canEdit) {
                binding.root.setBackgroundColor(
                    ContextCompat.getColor(binding.root.context, R.color.channel_editable_bg)
                )
            } else {
                binding.root.setBackgroundColor(
                    ContextCompat.getColor(binding.root.context, android.R.color.transparent)
                )
            }
            binding.root.isClickable = item.canEdit
            // The click is ignored unless canEdit is true.
            binding.root.setOnClickListener {
                if (item.canEdit) onEditChannel(item)
            }
            binding.textChannelValue.alpha = if (item.canEdit) 1f else 0.85f
        }
    }
}
