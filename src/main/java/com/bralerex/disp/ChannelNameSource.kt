/*
 * Maps a WebGroup to a lazy sequence over its channels.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebGroup
import com.bralerex.disp.api.WebGroupChannel

internal val channelNameSource: (WebGroup) -> Sequence<WebGroupChannel> = { it.channels.asSequence() }
