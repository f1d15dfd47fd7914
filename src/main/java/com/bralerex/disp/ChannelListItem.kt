/*
 * Defines the two row kinds: a Toolbar header per group, and Channel rows whose liveValue starts
 * at the channel's value and is later overwritten.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebGroup
import com.bralerex.disp.api.WebGroupChannel

sealed class ChannelListItem {
    data class Toolbar(
        val buildingName: String,
        val deviceName: String,
        val group: WebGroup
    ) : ChannelListItem()

    data class Channel(
        val group: WebGroup,
        val channel: WebGroupChannel,
        var liveValue: String = channel.value,
        val canEdit: Boolean
    ) : ChannelListItem()
}
