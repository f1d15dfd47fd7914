package com.bralerex.disp

import com.bralerex.disp.api.RiusApi
import org.json.JSONObject

/** Запрашивает ARC и передаёт ответ (или ошибку) в JS-колбэк window.__onArcResult. */
suspend fun DeviceDetailActivity.hubBridgeFetchArc(callbackId: String, body: String) {
    // quote() turns the id into an escaped JS string literal, so quotes in it cannot break the
    // script.
    val safeId = JSONObject.quote(callbackId)
    val payload = try {
        RiusApi.postArc(body)
    } catch (e: Exception) {
        // A failure still yields a JSON object with success false, so the JS callback is called
        // either way.
        JSONObject()
            .put("success", false)
            .put("message", e.message ?: "arc error")
            .toString()
    }
    runOnUiThread {
        // binding ещё не создан — результат некуда отдавать
        val view = try {
            binding
        } catch (e: UninitializedPropertyAccessException) {
            return@runOnUiThread
        }
        view.diagramsWebView.evaluateJavascript(
            "window.__onArcResult($safeId, $payload);",
            null,
        )
    }
}
