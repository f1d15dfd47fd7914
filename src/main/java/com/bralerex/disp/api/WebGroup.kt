/*
 * A named group holding an index that defaults to 0 and its channel list.
 */
package com.bralerex.disp.api

data class WebGroup(
    val name: String,
    val indexGroup: Int = 0,
    val channels: List<WebGroupChannel> = emptyList()
)
