/*
 * Connection record nesting its devices; both indices default to zero.
 */
package com.bralerex.disp.api

data class WebConnect(
    val name: String,
    val indexBuilding: Int = 0,
    val indexConnect: Int = 0,
    val device: List<WebDevice> = emptyList()
)
