/*
 * Device record nested under a connection, carrying its groups, diagrams and zero-defaulted
 * building, connection and device indices.
 */
package com.bralerex.disp.api

data class WebDevice(
    val id: Int,
    val name: String,
    val sn: String = "",
    val topr: String = "",
    val tout: String = "",
    val iIndexSt: Int = -1,
    val iIndexConnectSt: Int = -1,
    val indexBuilding: Int = 0,
    val indexConnect: Int = 0,
    val indexDevice: Int = 0,
    val connectName: String = "",
    val group: List<WebGroup> = emptyList(),
    val diagram: List<WebDiagramInfo> = emptyList(),
    val diagramsJson: String = "[]"
)
