package com.bralerex.disp

import com.bralerex.disp.api.RiusApi
import org.json.JSONObject

/**
 * Any failure from postArc becomes a JSON error object, so deliver always receives a string.
 */
private suspend fun postArcAndDeliver(requestJson: String, deliver: (String) -> Unit) {
    val text = try {
        RiusApi.postArc(requestJson)
    } catch (e: Exception) {
        // Exceptions are turned into a success=false JSON body instead of propagating.
        // Falls back to "arc error" when the exception carries no message.
        JSONObject().put("success", false).put("message", e.message ?: "arc error").toString()
    }
    deliver(text)
}
