/*
 * Carries buildings with optional user diagrams, diagram JSON text defaulting to "[]", and a flag
 * for hiding the device list.
 */
package com.bralerex.disp.api

data class WebDispPayload(
    val buildings: List<WebBuilding>,
    val userDiagrams: List<WebDiagramInfo> = emptyList(),
    val userDiagramsJson: String = "[]",
    val hideDeviceList: Boolean = false
)
