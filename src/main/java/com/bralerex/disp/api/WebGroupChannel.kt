/*
 * One immutable channel record where only id and name are required and every other field has a
 * default, with indexChannel defaulting to -1.
 */
package com.bralerex.disp.api

data class WebGroupChannel(
    val id: Int,
    val name: String,
    val info: String = "",
    val edit: Boolean = false,
    val indexChannel: Int = -1,
    val value: String = "",
    val decimalPlaced: Int = 0,
    val shortName: String = "",
    val arc: Boolean = false
)
