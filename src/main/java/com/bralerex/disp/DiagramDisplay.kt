/*
 * Decides which diagram JSON a client should draw and whether it should be shown at all, accepting
 * each key in either camelCase or PascalCase. A diagram may carry a nested "phone" variant. When
 * that variant has any non-empty element array, the phone client gets a copy of the diagram with
 * its element arrays taken from the variant, and the diagram counts as visible whatever its
 * displayOn says. Otherwise visibility comes from the normalized displayOn value, where anything
 * unrecognized means "both".
 */
package com.bralerex.disp

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object DiagramDisplay {

    const val CLIENT_PHONE = "phone"
    const val CLIENT_PC = "pc"

    /**
     * Null defaults to "both", and input is trimmed and lowercased, so " Mobile " becomes "phone".
     * Any value other than the phone aliases and "pc", such as "desktop" or an empty string, also
     * becomes "both".
     */
    fun normalize(value: String?): String =
        when ((value ?: "both").trim().lowercase(Locale.ROOT)) {
            CLIENT_PHONE, "mobile", "smartphone" -> CLIENT_PHONE
            CLIENT_PC -> CLIENT_PC
            else -> "both"
        }

    private val CONTENT_KEYS = arrayOf(
        "line", "rect", "circle", "polygon", "text", "counter", "selector",
        "led", "ledline", "pump", "valve", "button", "checkbox", "chart"
    )

    fun hasElementContent(obj: JSONObject?): Boolean {
        if (obj == null) return false
        for (key in CONTENT_KEYS) {
            var arr = obj.optJSONArray(key)
            if (arr == null) {
                // Only the first letter is raised, so "ledline" is also tried as "Ledline", not
                // "LedLine".
                val pascal = if (key.isNotEmpty()) key[0].uppercaseChar() + key.substring(1) else key
                arr = obj.optJSONArray(pascal)
            }
            if (arr != null && arr.length() > 0) return true
        }
        return false
    }

    fun phoneVariant(diagram: JSONObject): JSONObject? {
        if (diagram.has("phone")) return diagram.optJSONObject("phone")
        if (diagram.has("Phone")) return diagram.optJSONObject("Phone")
        return null
    }

    /**
     * Only the phone client is affected. Callers get the original object back when the phone
     * variant is absent, null or has no elements.
     */
    fun resolveForClient(diagram: JSONObject, clientKind: String = CLIENT_PHONE): JSONObject {
        if (clientKind != CLIENT_PHONE) return diagram
        val phone = phoneVariant(diagram) ?: return diagram
        if (!hasElementContent(phone)) return diagram

        // A toString/parse round trip gives an independent top-level object, so the input
        // diagram's own keys are left untouched.
        val out = JSONObject(diagram.toString())
        for (key in CONTENT_KEYS) {
            val pascal = if (key.isNotEmpty()) key[0].uppercaseChar() + key.substring(1) else key
            // An element type missing from the variant is replaced with an empty array rather than
            // kept from the base diagram. A phone variant with only "text" therefore hides the
            // base lines, rects and other elements.
            val arr = phone.optJSONArray(key) ?: phone.optJSONArray(pascal) ?: JSONArray()
            out.put(key, arr)
            // Removing the PascalCase key leaves only the camelCase array, so a reader that checks
            // both spellings cannot pick up the base diagram's elements.
            if (out.has(pascal)) out.remove(pascal)
        }
        return out
    }

    fun isVisibleOnClient(displayOn: String?, clientKind: String = CLIENT_PHONE): Boolean {
        val normalized = normalize(displayOn)
        // With the default client "phone", displayOn "pc" gives false, while "phone", "mobile",
        // "both" and null give true.
        if (normalized == "both") return true
        return normalized == clientKind
    }

    fun isVisibleOnClient(diagram: JSONObject, clientKind: String = CLIENT_PHONE): Boolean {
        // A populated phone variant makes the diagram visible for every clientKind, including
        // "pc".
        if (hasElementContent(phoneVariant(diagram))) return true
        return isVisibleOnClient(
            if (diagram.has("displayOn")) diagram.optString("displayOn", "both")
            else if (diagram.has("DisplayOn")) diagram.optString("DisplayOn", "both")
            else "both",
            clientKind,
        )
    }

    /** Главная диаграмма: флаг isMain либо isMainPc / isMainPhone. */
    fun isMain(diagram: JSONObject): Boolean {
        // A present and true isMain wins at once. A present but false isMain still falls through
        // to the per-client flags.
        if (diagram.has("isMain") || diagram.has("IsMain")) {
            if (diagram.optBoolean("isMain", diagram.optBoolean("IsMain", false))) return true
        }
        return diagram.optBoolean("isMainPc", diagram.optBoolean("IsMainPc", false)) ||
            diagram.optBoolean("isMainPhone", diagram.optBoolean("IsMainPhone", false))
    }
}
