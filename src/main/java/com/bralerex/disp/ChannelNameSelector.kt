/*
 * Maps a group to a lazy sequence of all its channels, in list order, unfiltered.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebGroup
import com.bralerex.disp.api.WebGroupChannel

internal object ChannelNameSelector : (WebGroup) -> Sequence<WebGroupChannel> {
    override fun invoke(group: WebGroup): Sequence<WebGroupChannel> =
        group.channels.asSequence()
}
