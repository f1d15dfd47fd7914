/*
 * Checks MapActivity opened from the list's toolbar. It covers the building markers and their
 * positions, the device picker a marker tap shows, and zoom and centring for a single building. It
 * also covers the hint for a user without coordinates, and the status captions the device labels
 * overlay draws and opens on tap. Marker taps go through the marker's private click listener,
 * reached by reflection.
 */
package com.bralerex.disp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A fixed screen size gives the map the width and height that the label drawing uses.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MapTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() = Stand.start()

    /** Opens the map from the list's toolbar, as a tap does. */
    private fun map(user: String, password: String): MapActivity {
        val list = Stand.list(user, password)
        list.findViewById<View>(R.id.btnToolbarMap)!!.performClick()
        return Robolectric.buildActivity(MapActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    private val MapActivity.map get() = findViewById<MapView>(R.id.map)!!

    private fun MapActivity.markers() = map.overlays.filterIsInstance<Marker>()

    private fun MapActivity.tap(marker: Marker) {
        // Calls the marker's private click listener with the map, as a tap on the marker would.
        val field = Marker::class.java.getDeclaredField("mOnMarkerClickListener").apply { isAccessible = true }
        (field.get(marker) as Marker.OnMarkerClickListener).onMarkerClick(marker, map)
    }

    @Test
    fun markersAndDevicePicker() {
        val activity = map("ivan", "secret")
        val markers = activity.markers()
        // Склад is a marker with no devices, so a tap on it only toasts map_no_devices.
        assertEquals(listOf("Котельная №1", "Школа", "Склад"), markers.map { it.title })
        assertEquals(55.80, markers[1].position.latitude, 1e-9)
        assertEquals(37.50, markers[1].position.longitude, 1e-9)

        activity.tap(markers[0])
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView.adapter
        // RiusApi reads the serial under the blanked key, which holds the id.
        assertEquals(listOf("Теплосчётчик ТВ7 · 101", "Счётчик воды · 102"), (0 until items.count).map { items.getItem(it).toString() })
        // The second device opens DeviceDetailActivity with an id extra of 1 and its diagrams
        // forced on.
        dialog.listView.performItemClick(null, 1, 0)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceDetailActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("id", -1))
        assertTrue(next.getBooleanExtra("forceShowDiagrams", false))

        activity.tap(markers[2])
        assertEquals(app.getString(R.string.map_no_devices), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oneBuildingCentresAndNoCoordinatesHints() {
        val admin = map("admin", "admin")
        assertEquals(1, admin.markers().size)
        // With one marker, the map zooms to 14 and centres on it.
        assertEquals(14.0, admin.map.zoomLevelDouble, 1e-9)
        assertEquals(55.76, admin.map.mapCenter.latitude, 1e-4)

        val empty = map("empty", "empty")
        assertEquals(0, empty.markers().size)
        val hint = empty.findViewById<TextView>(R.id.mapHint)!!
        assertEquals(View.VISIBLE, hint.visibility)
        assertEquals(app.getString(R.string.map_no_coords), hint.text.toString())
    }

    @Test
    fun labelsShowReplyCaptionsAtCloseZoomAndOpenTheDevice() {
        val activity = map("ivan", "secret")
        val map = activity.map
        val labels = map.overlays.filterIsInstance<BuildingDeviceLabelsOverlay>().single()
        // The overlay must hold status value 0 for 902 before anything is drawn.
        Stand.until { labels.statusValues[902] == "0" }
        // Zoom 17 on the first marker is the close zoom at which the captions are drawn.
        map.controller.setZoom(17.0)
        map.controller.setCenter(activity.markers()[0].position)
        val canvas = Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888))
        labels.draw(canvas, map, false)
        // Robolectric's shadow canvas records each drawText, so the drawn captions are read back
        // from its history.
        val drawn = (0 until shadowOf(canvas).textHistoryCount).joinToString { shadowOf(canvas).getDrawnTextEvent(it).text }
        assertTrue(drawn, "(Отвечает)" in drawn && "(Нет ответа)" in drawn && "(Нет связи)" in drawn)

        // A tap on the card's rows, scanned from the top of the marker's card down.
        val point = map.projection.toPixels(activity.markers()[0].position, null)
        // The scan runs down a column 40 dp right of the marker, every 4 px from 200 px above it
        // to 200 px below, and stops at the first tap the overlay takes.
        val x = point.x + 40f * app.resources.displayMetrics.density
        for (y in (point.y - 200)..(point.y + 200) step 4) {
            val now = SystemClock.uptimeMillis()
            if (labels.onSingleTapConfirmed(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y.toFloat(), 0), map)) break
        }
        // Idling the main looper lets the work the tap queued run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DeviceDetailActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("forceShowDiagrams", false))
    }
}
