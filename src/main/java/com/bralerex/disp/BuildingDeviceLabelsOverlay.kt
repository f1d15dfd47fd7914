/*
 * Draws a rounded card beside each building's map point, listing the building name and one row per
 * device with a colored reply-status caption, and turns taps on those device rows into callbacks.
 * Callers set entries and statusValues. Each draw pass clears hitTargets and fills it again as
 * device rows are painted. onSingleTapConfirmed then tests taps against those rectangles. Nothing
 * is drawn or tappable below LABELS_MIN_ZOOM, and hitTargets is emptied there so stale rows cannot
 * be hit.
 */
package com.bralerex.disp

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.bralerex.disp.api.WebDevice
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/** Подписи объектов и приборов на карте рядом с маркером (только при достаточном zoom). */
class BuildingDeviceLabelsOverlay(
    private val onDeviceClick: (WebDevice) -> Unit,
) : Overlay() {

    /**
     * One card's input: where the card is anchored, its header text, and the devices listed under
     * it in order.
     */
    data class BuildingEntry(
        val point: GeoPoint,
        val buildingName: String,
        val devices: List<WebDevice>,
    )

    var entries: List<BuildingEntry> = emptyList()
    /**
     * Channel values keyed by channel index. They are passed to
     * BuildingMapStatus.deviceReplyCaption to pick each device's caption and color.
     */
    var statusValues: Map<Int, String> = emptyMap()

    /**
     * Pairs of a screen rectangle and the device whose row it covers. These are valid only for the
     * most recent draw pass.
     */
    private val hitTargets = mutableListOf<Pair<RectF, WebDevice>>()

    override fun draw(canvas: Canvas, mapView: MapView, shadow: Boolean) {
        /**
         * Only the non-shadow pass paints, so cards and hit targets are built once per frame.
         */
        if (shadow) return
        /**
         * Clearing hitTargets at low zoom keeps taps from matching rows that are no longer
         * visible.
         */
        if (mapView.zoomLevelDouble < LABELS_MIN_ZOOM) {
            hitTargets.clear()
            return
        }
        hitTargets.clear()
        val density = mapView.resources.displayMetrics.density
        val projection = mapView.projection
        for (entry in entries) {
            drawBuildingCard(canvas, mapView, projection, entry, density)
        }
    }

    private fun drawBuildingCard(
        canvas: Canvas,
        mapView: MapView,
        projection: Projection,
        entry: BuildingEntry,
        density: Float,
    ) {
        // The card's left edge sits offsetX to the right of this pixel, and the card is centered
        // vertically on it.
        val point = projection.toPixels(entry.point, null)
        val offsetX = 14f * density
        val rowHeight = 28f * density
        val padding = 10f * density
        val verticalPadding = 6f * density
        val lineGap = 3f * density
        // The card is capped at 300dp or 52% of the map width, whichever is smaller. For example,
        // at density 2 on a 1080px-wide map the cap is min(600, 561.6) = 561.6px.
        val maxLineWidth = (300f * density).coerceAtMost(mapView.width * 0.52f)

        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(mapView.context, R.color.text_primary)
            textSize = 15f * density
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        val statusBold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(mapView.context, R.color.text_primary)
            textSize = 15f * density
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        }
        // This paint has no fixed color; its color is set per row just before each status suffix
        // is drawn.
        val statusSuffix = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 14f * density
            typeface = android.graphics.Typeface.DEFAULT
        }
        val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(mapView.context, R.color.text_secondary)
            textSize = 14f * density
        }

        data class Line(
            val name: String,
            val status: String?,
            val statusColor: Int,
            val device: WebDevice?,
        )

        val lines = buildList {
            /**
             * Row 0 is always the building header. Both loops below treat index 0 specially
             * because of this.
             */
            add(Line(entry.buildingName, null, 0, null))
            if (entry.devices.isEmpty()) {
                add(
                    Line(
                        mapView.context.getString(R.string.map_no_devices_short),
                        null,
                        0,
                        null,
                    ),
                )
            } else {
                for (device in entry.devices) {
                    val status = BuildingMapStatus.deviceReplyCaption(device, statusValues)
                    // The first two branches match the captions deviceReplyCaption returns for a
                    // failed connection and for no reply. Any other caption, including a reused
                    // settled one, gets the OK color.
                    val color = when (status) {
                        "Нет связи" -> ContextCompat.getColor(mapView.context, R.color.map_label_offline)
                        "Нет ответа" -> ContextCompat.getColor(mapView.context, R.color.map_label_noreply)
                        else -> ContextCompat.getColor(mapView.context, R.color.map_label_ok)
                    }
                    add(Line(deviceDisplayName(device), status, color, device))
                }
            }
        }

        // The first pass measures every row and stores ellipsized text in lineMetrics. The second
        // pass draws from those stored values, so both passes must use the same row-height
        // formulas.
        var contentWidth = 0f
        var contentHeight = verticalPadding
        val lineMetrics = mutableListOf<Triple<String, String?, Float>>()

        lines.forEachIndexed { index, line ->
            if (index == 0) {
                val text = line.name.ellipsize(namePaint, maxLineWidth)
                contentWidth = maxOf(contentWidth, namePaint.measureText(text))
                val h = namePaint.textSize + lineGap
                // The header height is textSize plus two lineGaps. At density 2 that is 30 + 6 + 6
                // = 42px.
                contentHeight += h + lineGap
                lineMetrics.add(Triple(text, null, namePaint.textSize))
            } else if (line.status == null) {
                val text = line.name.ellipsize(hintPaint, maxLineWidth)
                contentWidth = maxOf(contentWidth, hintPaint.measureText(text))
                val h = hintPaint.textSize + lineGap
                // Hint rows are at least 70% of rowHeight. At density 2 that is max(28 + 6, 39.2)
                // = 39.2px.
                contentHeight += maxOf(h, rowHeight * 0.7f)
                lineMetrics.add(Triple(text, null, hintPaint.textSize))
            } else {
                val suffix = "(${line.status})"
                val suffixWidth = statusSuffix.measureText(" $suffix")
                // The suffix width is reserved first, and the name is shortened to fit the rest.
                // The name keeps at least rowHeight of width even when the suffix alone nearly
                // fills the cap.
                val maxName = (maxLineWidth - suffixWidth).coerceAtLeast(rowHeight)
                val text = line.name.ellipsize(statusBold, maxName)
                val w = statusBold.measureText(text) + suffixWidth
                contentWidth = maxOf(contentWidth, w)
                val h = statusBold.textSize + lineGap
                // Device rows are at least rowHeight tall. At density 2 a header plus two devices
                // gives 12 + 42 + 56 + 56 + 12 = 178px, so the top is 89px above the point.
                contentHeight += maxOf(h, rowHeight)
                lineMetrics.add(Triple(text, suffix, statusBold.textSize))
            }
        }

        val cardWidth = contentWidth + padding * 2
        val cardHeight = contentHeight + verticalPadding
        val left = point.x + offsetX
        val top = point.y.toFloat() - cardHeight / 2
        val rect = RectF(left, top, left + cardWidth, top + cardHeight)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ColorUtils.setAlphaComponent(
                ContextCompat.getColor(mapView.context, R.color.white),
                240,
            )
            style = Paint.Style.FILL
        }
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(mapView.context, R.color.map_label_border)
            style = Paint.Style.STROKE
            strokeWidth = 1f * density
        }
        val radius = 8f * density
        canvas.drawRoundRect(rect, radius, radius, bgPaint)
        canvas.drawRoundRect(rect, radius, radius, borderPaint)

        var textY = rect.top + verticalPadding
        lines.forEachIndexed { index, line ->
            val (main, suffix, textSize) = lineMetrics[index]
            // These must match the height formulas used in the measuring loop above, or text and
            // hit rectangles will drift from the card background.
            val rowH = if (index == 0) {
                textSize + lineGap + lineGap
            } else if (suffix == null) {
                maxOf(textSize + lineGap, rowHeight * 0.7f)
            } else {
                maxOf(textSize + lineGap, rowHeight)
            }
            // This centers the text block in the row and lifts it by a quarter of textSize. For a
            // 56px row with 30px text, the baseline is 43 - 7.5 = 35.5px below the row top.
            val baseline = textY + (rowH + textSize) / 2f - textSize * 0.25f
            when {
                index == 0 -> {
                    canvas.drawText(main, rect.left + padding, baseline, namePaint)
                    val divY = textY + rowH - 2f * density
                    canvas.drawLine(
                        rect.left + padding,
                        divY,
                        rect.right - padding,
                        divY,
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            color = ContextCompat.getColor(mapView.context, R.color.map_label_border)
                            strokeWidth = 1f * density
                        },
                    )
                }
                suffix == null -> canvas.drawText(main, rect.left + padding, baseline, hintPaint)
                else -> {
                    canvas.drawText(main, rect.left + padding, baseline, statusBold)
                    // The suffix paint is shared across rows, so its color must be reset for every
                    // row before drawing.
                    statusSuffix.color = line.statusColor
                    val suffixX = rect.left + padding + statusBold.measureText(main) + 5f * density
                    canvas.drawText(suffix, suffixX, baseline, statusSuffix)
                    // Only device rows become tap targets. Each spans the full card width and its
                    // row height.
                    line.device?.let { device ->
                        hitTargets.add(RectF(rect.left, textY, rect.right, textY + rowH) to device)
                    }
                }
            }
            textY += rowH
        }
    }

    /**
     * Removes one character at a time from the end, remeasuring each candidate with the ellipsis
     * appended. It returns the bare ellipsis if even one character does not fit.
     */
    private fun String.ellipsize(paint: Paint, maxWidth: Float): String {
        if (paint.measureText(this) <= maxWidth) return this
        var end = length
        while (end > 0) {
            val candidate = substring(0, end) + "…"
            if (paint.measureText(candidate) <= maxWidth) return candidate
            end--
        }
        return "…"
    }

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean {
        if (mapView.zoomLevelDouble < LABELS_MIN_ZOOM) return false
        // Later cards are drawn over earlier ones, so scanning in reverse lets the topmost row win
        // where cards overlap.
        for (i in hitTargets.indices.reversed()) {
            val (rect, device) = hitTargets[i]
            if (rect.contains(e.x, e.y)) {
                onDeviceClick(device)
                return true
            }
        }
        // Returning false lets the map handle taps that miss every row, and all taps below the
        // label zoom.
        return false
    }

    companion object {
        const val LABELS_MIN_ZOOM = 16.0

        /**
         * Trims the name and serial number and joins them when both are present. For example, name
         * " Pump " and an empty serial yield "Pump". If both are blank, the fallback uses the id.
         */
        fun deviceDisplayName(device: WebDevice): String {
            val name = device.name.trim()
            val sn = device.sn.trim()
            return when {
                name.isNotEmpty() && sn.isNotEmpty() -> "$name · $sn"
                name.isNotEmpty() -> name
                sn.isNotEmpty() -> sn
                else -> "Прибор #${device.id}"
            }
        }
    }
}
