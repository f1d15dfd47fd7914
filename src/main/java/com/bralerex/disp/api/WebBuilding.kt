/*
 * Immutable building record nesting its connections and diagrams; diagramsJson defaults to an
 * empty JSON array.
 */
package com.bralerex.disp.api

data class WebBuilding(
    val name: String,
    val coordinates: String,
    val control: Boolean,
    val connect: List<WebConnect> = emptyList(),
    val diagram: List<WebDiagramInfo> = emptyList(),
    val diagramsJson: String = "[]",
    val indexBuilding: Int = 0
)
