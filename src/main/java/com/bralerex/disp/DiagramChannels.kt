/*
 * Pulls channel indices out of diagram JSON and builds a flat channel-metadata JSON array. Diagram
 * lists arrive as JSON strings. Each diagram that is looked up or scanned for ids goes through
 * DiagramDisplay.resolveForClient first. mainDiagrams drops popup diagrams and those that
 * DiagramDisplay.isVisibleOnClient rejects. collectIds walks the widget lists and chart entries of
 * each diagram and gathers unique non-negative indices in first-seen order. channelMetaJson turns
 * the channels of the given groups into objects keyed by indexChannel.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebGroup
import org.json.JSONArray
import org.json.JSONObject

object DiagramChannels {
    /**
     * Scans in array order and returns the first diagram whose "id" (or "Id" when "id" is absent)
     * equals diagramId, resolved for the client. It returns null when nothing matches. Malformed
     * JSON or a non-object element throws from JSONArray parsing or getJSONObject.
     */
    fun findDiagramJson(diagramsJson: String, diagramId: Int): JSONObject? {
        val arr = JSONArray(diagramsJson)
        for (i in 0 until arr.length()) {
            val d = arr.getJSONObject(i)
            val id = when {
                d.has("id") -> d.optInt("id")
                d.has("Id") -> d.optInt("Id")
                else -> -1
            }
            if (id == diagramId) return DiagramDisplay.resolveForClient(d)
        }
        return null
    }

    fun collectIds(diagram: JSONObject): List<Int> {
        // The linked set drops duplicates but keeps first-seen order, so channels 3, 5, 3 give [3,
        // 5].
        val ids = linkedSetOf<Int>()
        collectIdsInto(DiagramDisplay.resolveForClient(diagram), ids)
        return ids.toList()
    }

    fun collectIds(diagrams: List<JSONObject>): List<Int> {
        // All diagrams share one set, so a channel used in several diagrams is listed once.
        val ids = linkedSetOf<Int>()
        for (diagram in diagrams) collectIdsInto(DiagramDisplay.resolveForClient(diagram), ids)
        return ids.toList()
    }

    private fun JSONArray.forEachObj(block: (JSONObject) -> Unit) {
        for (i in 0 until length()) optJSONObject(i)?.let(block)
    }

    private fun MutableSet<Int>.addIfNonNegative(value: Int) {
        if (value >= 0) add(value)
    }

    /**
     * Only the first key that is present is read. If "indexChannel" exists, "IndexChannel" is
     * ignored, even when the first holds a non-numeric value; optInt then gives -1 and nothing is
     * added.
     */
    private fun MutableSet<Int>.addFirstPresent(obj: JSONObject, vararg keys: String) {
        for (key in keys) {
            if (obj.has(key)) {
                addIfNonNegative(obj.optInt(key, -1))
                return
            }
        }
    }

    private fun collectIdsInto(d: JSONObject, ids: MutableSet<Int>) {
        val pairFields = listOf(
            "counter" to listOf("indexChannel" to "IndexChannel"),
            "selector" to listOf("indexChannel" to "IndexChannel"),
            "ledline" to listOf("indexChannel" to "IndexChannel"),
            "button" to listOf("indexChannel" to "IndexChannel"),
            "checkbox" to listOf("indexChannel" to "IndexChannel"),
            "led" to listOf(
                "indexChannelFill" to "IndexChannelFill",
                "indexChannelStroke" to "IndexChannelStroke",
                "indexStatus" to "IndexStatus",
                "indexConnectStatus" to "IndexConnectStatus",
            ),
            "pump" to listOf(
                "indexChannelTriangleFill" to "IndexChannelTriangleFill",
                "indexChannelCircleStroke" to "IndexChannelCircleStroke",
            ),
            "valve" to listOf(
                "indexChannelLeftUp" to "IndexChannelLeftUp",
                "indexChannelRightDown" to "IndexChannelRightDown",
            ),
        )
        // The PascalCase fallback only capitalises the first letter, so "ledline" is retried as
        // "Ledline".
        for ((listCamel, fields) in pairFields) {
            // Diagram JSON may use camelCase or PascalCase keys
            val arr = d.optJSONArray(listCamel)
                ?: d.optJSONArray(listCamel.replaceFirstChar { it.uppercaseChar() })
                ?: continue
            arr.forEachObj { obj ->
                for ((lowerKey, upperKey) in fields) {
                    ids.addFirstPresent(obj, lowerKey, upperKey)
                }
            }
        }
        val chart = d.optJSONArray("chart") ?: d.optJSONArray("Chart")
        chart?.forEachObj { obj ->
            for (i in 1..10) {
                ids.addFirstPresent(obj, "indexChannel$i", "IndexChannel$i")
            }
        }
    }

    fun mainDiagrams(diagramsJson: String): List<JSONObject> {
        val arr = JSONArray(diagramsJson)
        val result = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val raw = arr.optJSONObject(i) ?: continue
            // A true isPopup in either casing excludes the diagram before the visibility check.
            if (raw.optBoolean("isPopup", false) || raw.optBoolean("IsPopup", false)) continue
            if (!DiagramDisplay.isVisibleOnClient(raw)) continue
            result.add(DiagramDisplay.resolveForClient(raw))
        }
        return result
    }

    fun channelMetaJson(groups: List<WebGroup>): String {
        val out = JSONArray()
        for (g in groups) {
            for (c in g.channels) {
                // Negative indices are skipped, matching the non-negative rule used when
                // collecting ids.
                if (c.indexChannel < 0) continue
                out.put(
                    JSONObject()
                        .put("indexChannel", c.indexChannel)
                        .put("decimalPlaced", c.decimalPlaced)
                        .put("name", c.name)
                        .put("shortName", c.shortName)
                        .put("arc", c.arc)
                )
            }
        }
        return out.toString()
    }
}
