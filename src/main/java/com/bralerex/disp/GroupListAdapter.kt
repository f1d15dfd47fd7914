/*
 * Shows web groups in a RecyclerView as one heading row followed by one clickable row per group.
 * submit rebuilds a flat list of GroupListItem entries. getItemViewType maps each entry to a view
 * type, onCreateViewHolder inflates the matching binding, and onBindViewHolder casts the holder
 * back to fill it. Clicking a group row passes that WebGroup to the constructor's callback.
 */
package com.bralerex.disp

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bralerex.disp.api.WebGroup
import com.bralerex.disp.databinding.ItemDeviceTitleBinding
import com.bralerex.disp.databinding.ItemGroupRowBinding

class GroupListAdapter(
    private val onGroupClick: (WebGroup) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<GroupListItem>()

    fun submit(groups: List<WebGroup>) {
        items.clear()
        // An empty list leaves no rows at all, not even the heading.
        if (groups.isNotEmpty()) {
            items.add(GroupListItem.SectionTitle("Группы каналов"))
            groups.forEach { items.add(GroupListItem.Group(it)) }
        }
        // The whole list is replaced, so every row is redrawn.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is GroupListItem.SectionTitle -> TYPE_SECTION
        is GroupListItem.Group -> TYPE_GROUP
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_SECTION gets a group row.
        return if (viewType == TYPE_SECTION) {
            SectionVH(ItemDeviceTitleBinding.inflate(inflater, parent, false))
        } else {
            GroupVH(ItemGroupRowBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is GroupListItem.SectionTitle -> (holder as SectionVH).bind(item.title)
            is GroupListItem.Group -> (holder as GroupVH).bind(item.group)
        }
    }

    /**
     * Inner, so the row's click listener can reach onGroupClick.
     */
    inner class GroupVH(private val binding: ItemGroupRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(group: WebGroup) {
            binding.textGroupName.text = group.name.ifBlank { "Группа" }
            val count = group.channels.size
            // count is passed twice: once to choose the plural form and once as the format
            // argument.
            binding.textGroupMeta.text = binding.root.resources.getQuantityString(
                R.plurals.channels_count, 
                count, 
                count
            )
            // The listener is set again on each bind, so a recycled row reports its current group.
            binding.root.setOnClickListener { onGroupClick(group) }
        }
    }

    class SectionVH(private val binding: ItemDeviceTitleBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String) {
            binding.textDeviceTitle.text = title
            binding.textDeviceTitle.textSize = 14f
        }
    }

    companion object {
        private const val TYPE_SECTION = 1
        private const val TYPE_GROUP = 2
    }
}
