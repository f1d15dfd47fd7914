/*
 * Places each building from DispCache that has parsable coordinates on an osmdroid map as a circle
 * marker, with a labels overlay showing the building's devices and their status values. onCreate
 * sends users without a session to login; otherwise it configures osmdroid, seeds status values
 * from the cache and builds the markers once. While the screen is resumed, a coroutine fetches
 * values for the status channels every POLL_MS, merges them into statusValues and DispCache, and
 * hands them to the overlay before redrawing. Tapping a marker lists that building's devices in a
 * dialog, and each entry opens the device details.
 */
package com.bralerex.disp

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bralerex.disp.api.RiusApi
import com.bralerex.disp.api.WebBuilding
import com.bralerex.disp.api.WebDevice
import com.bralerex.disp.databinding.ActivityMapBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import java.io.File

/** Карта с позициями зданий и метками устройств. */
class MapActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMapBinding
    private lateinit var session: SessionStore
    private lateinit var labelsOverlay: BuildingDeviceLabelsOverlay
    /**
     * Keyed by the building's index in DispCache.buildings; buildings whose coordinates fail to
     * parse get no entry, so the keys can have gaps.
     */
    private val markersByBuilding = linkedMapOf<Int, Marker>()
    private var pollJob: Job? = null
    /**
     * Maps channel id to its latest value; each poll replaces it with a new merged map instead of
     * mutating it.
     */
    private var statusValues = emptyMap<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        // The flags make login the only activity in a fresh task; returning before binding is set
        // is harmless because finish() inside onCreate skips onResume and onPause.
        if (!session.isLoggedIn()) {
            startActivity(
                Intent(this, LoginActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                },
            )
            finish()
            return
        }

        // The session must be applied before the first RiusApi call, which the polling loop makes.
        RiusApi.applySession(session)

        // osmdroid settings are set before the layout inflation below creates the map view; tiles
        // are cached under cacheDir.
        Configuration.getInstance().userAgentValue = packageName
        Configuration.getInstance().osmdroidBasePath = filesDir
        Configuration.getInstance().osmdroidTileCache = File(cacheDir, "osmdroid")

        binding = ActivityMapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars(binding.appBar, binding.map)

        binding.btnToolbarBack.setOnClickListener { finish() }
        binding.textToolbarUsername.text = session.username

        binding.map.setTileSource(TileSourceFactory.MAPNIK)
        binding.map.setMultiTouchControls(true)
        binding.map.controller.setZoom(4.0)
        // Initial view only; bindMarkers reframes it once buildings with coordinates exist.
        binding.map.controller.setCenter(GeoPoint(55.75, 37.62))

        labelsOverlay = BuildingDeviceLabelsOverlay { device ->
            DeviceDetailActivity.open(this, device, true)
        }
        binding.map.overlays.add(labelsOverlay)
        // A zoom forces a redraw so the labels overlay is laid out again at the new scale;
        // returning false leaves the event unconsumed.
        binding.map.addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent?): Boolean {
                return false
            }

            override fun onZoom(event: ZoomEvent?): Boolean {
                binding.map.invalidate()
                return false
            }
        })

        // Seeding from the cache lets labels show values before the first poll completes.
        statusValues = DispCache.cachedChannelValues(BuildingMapStatus.statusChannelIds(DispCache.buildings))
        bindMarkers()
    }

    override fun onResume() {
        super.onResume()
        binding.map.onResume()
        startPolling()
    }

    override fun onPause() {
        stopPolling()
        binding.map.onPause()
        super.onPause()
    }

    private fun startPolling() {
        // Cancelling first guarantees that a second onResume never leaves two loops running.
        stopPolling()
        pollJob = lifecycleScope.launch {
            // The first fetch happens right away, then every POLL_MS until onPause cancels the job
            // during delay.
            while (isActive) {
                pollStatusesOnce()
                delay(POLL_MS)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private suspend fun pollStatusesOnce() {
        val channelIds = BuildingMapStatus.statusChannelIds(DispCache.buildings)
        // With no status channels there is nothing to request.
        if (channelIds.isEmpty()) return
        try {
            val res = RiusApi.getValues(session.username, channelIds)
            if (!res.success) return
            // When DispCache.noteDispEpoch reports true for this epoch, the screen shows a toast
            // and closes instead of applying the values.
            if (DispCache.noteDispEpoch(res.dispEpoch)) {
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_closed, Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
            // Ids and values are paired by position, and the longer list is truncated: ids [5, 7]
            // with values ["1"] give {5: "1"}.
            val byChannel = channelIds.zip(res.channelValue).toMap()
            DispCache.putChannelValues(byChannel)
            // New values overwrite old ones; channels missing from this response keep their
            // previous value.
            statusValues = statusValues + byChannel
            runOnUiThread {
                labelsOverlay.statusValues = statusValues
                binding.map.invalidate()
            }
        } catch (_: Exception) {
        }
    }

    private fun bindMarkers() {
        // Clearing the old markers first lets repeated calls rebuild without duplicates.
        binding.map.overlays.removeAll { it is Marker }
        markersByBuilding.clear()
        val points = mutableListOf<GeoPoint>()
        val entries = mutableListOf<BuildingDeviceLabelsOverlay.BuildingEntry>()

        // index stays the building's position in the list even when earlier buildings were
        // skipped.
        DispCache.buildings.forEachIndexed { index, building ->
            val coords = parseCoordinates(building.coordinates) ?: return@forEachIndexed
            val point = GeoPoint(coords.first, coords.second)
            points.add(point)
            val name = building.name.ifBlank { getString(R.string.building_unnamed) }
            // Devices from every connection of the building are flattened into one list.
            val devices = building.connect.flatMap { it.device }
            entries.add(
                BuildingDeviceLabelsOverlay.BuildingEntry(
                    point,
                    name,
                    devices,
                ),
            )
            val marker = Marker(binding.map).apply {
                position = point
                title = name
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                icon = circleMarkerIcon()
                // Returning true marks the tap as handled, so the marker's default click behaviour
                // does not run.
                setOnMarkerClickListener { _, _ ->
                    showBuildingDevices(building)
                    true
                }
            }
            markersByBuilding[index] = marker
            binding.map.overlays.add(marker)
        }

        labelsOverlay.entries = entries
        labelsOverlay.statusValues = statusValues
        // Removing and re-adding the overlay puts it last in the list, so it draws above the
        // markers added above.
        binding.map.overlays.remove(labelsOverlay)
        binding.map.overlays.add(labelsOverlay)

        binding.map.invalidate()

        // No points shows a hint; one point is centred at zoom 14; several are fitted with an 80
        // px border, posted so the map has its size before it zooms.
        when {
            points.isEmpty() -> {
                binding.mapHint.text = getString(R.string.map_no_coords)
                binding.mapHint.visibility = View.VISIBLE
            }
            points.size == 1 -> {
                binding.mapHint.visibility = View.GONE
                binding.map.controller.setZoom(14.0)
                binding.map.controller.setCenter(points[0])
            }
            else -> {
                binding.mapHint.visibility = View.GONE
                val box = BoundingBox.fromGeoPoints(points)
                binding.map.post {
                    binding.map.zoomToBoundingBox(box, false, 80)
                }
            }
        }
    }

    private fun showBuildingDevices(building: WebBuilding) {
        val devices = building.connect.flatMap { it.device }
        if (devices.isEmpty()) {
            Toast.makeText(this, R.string.map_no_devices, Toast.LENGTH_SHORT).show()
            return
        }
        val buildingTitle = building.name.ifBlank { getString(R.string.building_unnamed) }
        // Dialog rows match the devices list in order, so which indexes straight into it;
        // getOrNull guards the lookup.
        val labels = devices.map { device -> deviceLabel(device) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(buildingTitle)
            .setItems(labels) { _, which ->
                DeviceDetailActivity.open(
                    this,
                    devices.getOrNull(which) ?: return@setItems,
                    true,
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun deviceLabel(device: WebDevice): String {
        val name = device.name.trim()
        val sn = device.sn.trim()
        // Name "Pump" and sn " 123 " give "Pump · 123"; if both are blank, the label becomes the
        // devices title plus " #" and the id.
        return when {
            name.isNotEmpty() && sn.isNotEmpty() -> "$name · $sn"
            name.isNotEmpty() -> name
            sn.isNotEmpty() -> sn
            else -> getString(R.string.devices_title) + " #${device.id}"
        }
    }

    private fun circleMarkerIcon(): BitmapDrawable {
        val density = resources.displayMetrics.density
        // The icon is 22 dp but at least 16 px. At density 2 it is 44 px, with cx = 22 and r = 22
        // - 4 = 18. The 4 px stroke is centred on r, so its outer edge reaches 20 and stays inside
        // the bitmap.
        val sizePx = (22 * density).toInt().coerceAtLeast(16)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val fill = ContextCompat.getColor(this, R.color.brand)
        val stroke = ContextCompat.getColor(this, R.color.brand_dark)
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        val r = cx - 2f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = fill
        }
        canvas.drawCircle(cx, cy, r, paint)
        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            color = stroke
        }
        canvas.drawCircle(cx, cy, r, paint)
        return BitmapDrawable(resources, bitmap)
    }

    companion object {
        /**
         * Polling interval in milliseconds.
         */
        private const val POLL_MS = 2_000L

        fun open(context: Context) {
            context.startActivity(Intent(context, MapActivity::class.java))
        }

        /** Разбирает строку координат: "широта, долгота" или "lat; lon". */
        fun parseCoordinates(raw: String?): Pair<Double, Double>? {
            if (raw.isNullOrBlank()) return null
            val trimmed = raw.trim()
            // The pattern takes two numbers with an optional dot or comma fraction, separated by a
            // comma, a semicolon or whitespace. It is anchored only at the start, so any trailing
            // text is ignored. "55,75; 37,62" gives (55.75, 37.62). "55,37" first tries 55,37 as
            // one number, finds no second number and backtracks to (55.0, 37.0).
            val match = Regex("""^(-?\d+(?:[.,]\d+)?)\s*[,;\s]\s*(-?\d+(?:[.,]\d+)?)""").find(trimmed)
                ?: return null
            val lat = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
            val lon = match.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return null
            // Values outside the valid latitude and longitude ranges are rejected, so "120, 30"
            // returns null because 120 exceeds 90.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            return lat to lon
        }
    }
}
