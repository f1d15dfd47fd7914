/*
 * Diagram descriptor whose flags all default to false, while displayOn defaults to "both".
 */
package com.bralerex.disp.api

data class WebDiagramInfo(
    val id: Int,
    val name: String,
    val isPopup: Boolean = false,
    val isMain: Boolean = false,
    val isMainPc: Boolean = false,
    val isMainPhone: Boolean = false,
    val displayOn: String = "both"
)
