/*
 * Maps a device's status and connection codes to a colour resource and paints that colour on a
 * view as an oval LED with a thin border. apply calls fillColorRes for the fill colour, then
 * either recolours the view's existing GradientDrawable or installs a new oval one.
 */
package com.bralerex.disp

import android.graphics.drawable.GradientDrawable
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Светодиод состояния прибора.
 *
 * Цвет заливки:
 * - [connectStatus] != "1" → красный (нет связи)
 * - связь есть:
 *   - [deviceStatus] == "1" → зелёный (норма)
 *   - [deviceStatus] == "2" → жёлтый (чтение)
 *   - [deviceStatus] == "3" → синий (запись)
 *   - [deviceStatus] == "0" или пусто → оранжевый (нет ответа от прибора)
 *   - прочее → status_unknown
 */
object DeviceStatusLed {

    fun fillColorRes(deviceStatus: String?, connectStatus: String?): Int {
        // Both codes are trimmed and null becomes empty, so " 1 " counts as "1" and a null
        // connection code gives red.
        val conn = connectStatus?.trim().orEmpty()
        val st = deviceStatus?.trim().orEmpty()
        if (conn != "1") return R.color.status_red
        return when (st) {
            "1" -> R.color.status_green
            "2" -> R.color.status_yellow
            "3" -> R.color.status_blue
            "0", "" -> R.color.status_orange
            else -> R.color.status_unknown
        }
    }

    fun apply(
        view: View?,
        deviceStatus: String?,
        connectStatus: String?
    ) {
        if (view == null) return
        val colorInt = ContextCompat.getColor(view.context, fillColorRes(deviceStatus, connectStatus))
        val borderInt = ContextCompat.getColor(view.context, R.color.status_led_border)
        // The stroke is one density-independent pixel, never below 1 px: at density 0.75 the
        // product truncates to 0 and is raised to 1.
        val strokePx = (1 * view.resources.displayMetrics.density).toInt().coerceAtLeast(1)

        // mutate stops the colour change from reaching other views that share this drawable's
        // state.
        val bg = view.background?.mutate()
        if (bg is GradientDrawable) {
            bg.setColor(colorInt)
            bg.setStroke(strokePx, borderInt)
            view.background = bg
        } else {
            val gd = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(colorInt)
                setStroke(strokePx, borderInt)
            }
            view.background = gd
        }
        // The description holds the fixed colour legend, not the current state.
        view.contentDescription = TOOLTIP
    }

    const val TOOLTIP =
        "Цвет индикатора: красный-нет связи, оранжевый-нет ответа от прибора, зеленый-норма, желтый-чтение, синий-запись"
}
