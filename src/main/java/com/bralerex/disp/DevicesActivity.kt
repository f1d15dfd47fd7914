/*
 * Shows the signed-in user's main list of buildings, devices and diagrams, and keeps their channel
 * values current while the screen is visible. onCreate checks the session, then loadBuildings
 * verifies it with RiusApi, stores the payload in DispCache and turns it into list items with
 * flatten. While resumed, a coroutine loop polls status and inline-diagram channel values every
 * POLL_MS and pushes them into DispCache and the adapter. When polling reports a new structure
 * epoch, the list is reloaded. Opening another screen freezes the list layout and saves the scroll
 * position, and onResume restores it. Channel writes go through permission checks before
 * RiusApi.setChannel is called.
 */
package com.bralerex.disp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bralerex.disp.api.RiusApi
import com.bralerex.disp.api.WebBuilding
import com.bralerex.disp.api.WebDevice
import com.bralerex.disp.databinding.ActivityDevicesBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DevicesActivity : AppCompatActivity() {

    /**
     * Stays uninitialized when onCreate redirects to login, which is why the scroll helpers check
     * ::binding.isInitialized before touching views.
     */
    private lateinit var binding: ActivityDevicesBinding
    private lateinit var session: SessionStore
    /**
     * Holds at most one polling loop: startPolling cancels any previous job before launching, and
     * onPause cancels it and clears the reference.
     */
    private var pollJob: Job? = null
    /**
     * Set by rememberRecyclerScroll and cleared only after the second deferred scroll in
     * restoreRecyclerScrollIfNeeded.
     */
    private var restoreScrollOnResume = false
    /**
     * Top of the first visible row in pixels, negative when that row is partly scrolled off the
     * top.
     */
    private var savedScrollOffset = 0
    private var savedScrollPosition = 0
    /**
     * Every callback that leaves this screen calls beginOutgoingNavigation first, and each path
     * that then fails to navigate must call endOutgoingNavigationFreeze, or the list stays frozen.
     */
    private val adapter = DeviceListAdapter(
        onDeviceClick = {
            beginOutgoingNavigation()
            DeviceDetailActivity.open(this, it.device)
        },
        onBuildingDiagramClick = {
            beginOutgoingNavigation()
            DiagramActivity.openBuilding(this, it.buildingIndex, it.diagram.id)
        },
        onDeviceDiagramSetChannel = { device, ch, value -> writeChannel(device, ch, value) },
        onDeviceDiagramRequestSetChannel = { device, ch, current -> showSetChannelDialog(device, ch, current) },
        onDeviceDiagramOpenPopup = { device, diagramId ->
            beginOutgoingNavigation()
            openPopupDiagram(device, diagramId)
        },
        onDeviceDiagramFetchArc = { _, requestJson, _, deliver ->
            lifecycleScope.launch {
                // Any failure becomes an empty string, so deliver is still called and the diagram
                // always receives a response.
                val response = try {
                    RiusApi.postArc(requestJson)
                } catch (e: Exception) {
                    ""
                }
                deliver(response)
            }
        },
        onUserDiagramSetChannel = { ch, value -> writeUserChannel(ch, value) },
        onUserDiagramRequestSetChannel = { ch, current -> showUserSetChannelDialog(ch, current) },
        onUserDiagramOpenPopup = { diagramId ->
            beginOutgoingNavigation()
            openUserPopupDiagram(diagramId)
        },
        onUserDiagramOpenUser = { diagramId -> switchMainUserDiagram(diagramId) },
        onUserDiagramOpenBuilding = { buildingIndex, diagramId ->
            beginOutgoingNavigation()
            DiagramActivity.openBuilding(this, buildingIndex, diagramId)
        },
        onUserDiagramOpenDevice = { deviceId ->
            beginOutgoingNavigation()
            val match = DispCache.findDeviceById(deviceId)
            if (match == null) {
                // Navigation did not happen, so the freeze set just above is undone before the
                // toast.
                endOutgoingNavigationFreeze()
                Toast.makeText(this, R.string.device_not_found, Toast.LENGTH_SHORT).show()
            } else {
                DeviceDetailActivity.open(this, match.device, forceShowDiagrams = true)
            }
        },
        onUserDiagramFetchArc = { requestJson, _, deliver ->
            lifecycleScope.launch {
                val response = try {
                    RiusApi.postArc(requestJson)
                } catch (e: Exception) {
                    ""
                }
                deliver(response)
            }
        },
        onInlineDiagramReady = {
            lifecycleScope.launch {
                // A diagram that has just become ready gets values at once instead of waiting up
                // to POLL_MS for the next loop pass.
                pollStatusesOnce()
                pollInlineDiagramsOnce()
            }
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        if (!session.isLoggedIn()) {
            // Returns before the binding is inflated, so nothing below may run for a logged-out
            // session.
            goLogin()
            return
        }
        // Gives RiusApi the stored session before any request is made.
        RiusApi.applySession(session)
        binding = ActivityDevicesBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupSystemBars(binding.appBar, binding.recycler)

        binding.textToolbarUsername.text = session.username
        binding.btnToolbarMap.setOnClickListener {
            beginOutgoingNavigation()
            MapActivity.open(this)
        }
        binding.btnToolbarMenu.setOnClickListener { anchor ->
            val popup = PopupMenu(this, anchor)
            popup.menuInflater.inflate(R.menu.menu_devices, popup.menu)
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_refresh -> {
                        loadBuildings(showProgress = true)
                        true
                    }
                    R.id.action_check_update -> {
                        lifecycleScope.launch {
                            AppUpdater.checkAndApplyFromUser(this@DevicesActivity)
                        }
                        true
                    }
                    R.id.action_about -> {
                        showAboutDialog()
                        true
                    }
                    R.id.action_logout -> {
                        // Clears the stored session and the cached UI state before goLogin
                        // finishes this activity.
                        session.clearSession()
                        DispCache.clearSessionUi()
                        goLogin()
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        // With no item animator, the frequent adapter updates from polling do not play change
        // animations.
        binding.recycler.itemAnimator = null
        // Pull-to-refresh is off, so a manual refresh is only possible through the menu's refresh
        // item.
        binding.swipeRefresh.isEnabled = false
        binding.recycler.overScrollMode = View.OVER_SCROLL_NEVER

        loadBuildings(showProgress = true)
    }

    override fun onResume() {
        super.onResume()
        // Skips all work when there is no valid session, which also covers an onCreate that
        // redirected before inflating the binding.
        if (!::session.isInitialized || !session.isLoggedIn()) return
        AppUpdater.resumePendingInstall(this)
        lifecycleScope.launch {
            AppUpdater.checkAndApply(this@DevicesActivity)
        }
        // Reloads the structure quietly when the cache has a reload pending.
        if (DispCache.consumeStructureReloadPending()) {
            loadBuildings(showProgress = false)
        }
        startPolling()
        lifecycleScope.launch {
            pollStatusesOnce()
            pollInlineDiagramsOnce()
        }
        restoreRecyclerScrollIfNeeded()
    }

    override fun onPause() {
        // If beginOutgoingNavigation already saved the position, it is not overwritten with the
        // state of the frozen list.
        if (!restoreScrollOnResume) {
            rememberRecyclerScroll()
        }
        // Polling runs only while the screen is in the foreground.
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    private fun rememberRecyclerScroll() {
        if (!::binding.isInitialized) return
        // For example, if the first visible row is item 4 and its top is at -120 px, the restore
        // step later calls scrollToPositionWithOffset(4, -120).
        val manager = binding.recycler.layoutManager as? LinearLayoutManager ?: return
        val first = manager.findFirstVisibleItemPosition()
        // NO_POSITION, for instance with an empty list, leaves the restore flag unset.
        if (first == RecyclerView.NO_POSITION) return
        savedScrollPosition = first
        savedScrollOffset = manager.findViewByPosition(first)?.top ?: 0
        restoreScrollOnResume = true
    }

    // Freezes the list so embedded diagrams don't relayout while another screen opens.
    private fun beginOutgoingNavigation() {
        rememberRecyclerScroll()
        if (!::binding.isInitialized) return
        // The adapter flag and suppressLayout together stop relayout of rows, and each visible
        // diagram WebView drops focus.
        adapter.freezeDiagramLayout = true
        binding.recycler.suppressLayout(true)
        for (i in 0 until binding.recycler.childCount) {
            val child = binding.recycler.getChildAt(i) ?: continue
            child.findViewById<WebView>(R.id.diagramsWebView)?.clearFocus()
        }
    }

    private fun endOutgoingNavigationFreeze() {
        // The adapter flag is cleared even before the binding exists, while the RecyclerView part
        // needs the binding.
        adapter.freezeDiagramLayout = false
        if (!::binding.isInitialized) return
        binding.recycler.suppressLayout(false)
    }

    private fun restoreRecyclerScrollIfNeeded() {
        if (!restoreScrollOnResume) return
        if (!::binding.isInitialized) return
        val position = savedScrollPosition
        val offset = savedScrollOffset

        fun scrollToSaved() {
            val manager = binding.recycler.layoutManager as? LinearLayoutManager ?: return
            manager.scrollToPositionWithOffset(position, offset)
        }

        // Scrolls once after unfreezing and again after the following layout pass.
        binding.recycler.post {
            // Unfreezing must come first, because a RecyclerView with suppressed layout ignores
            // scroll requests.
            endOutgoingNavigationFreeze()
            scrollToSaved()
            binding.recycler.post {
                scrollToSaved()
                restoreScrollOnResume = false
            }
        }
    }

    /**
     * Confirms the session with checkUser before loading, and sends the user to login when it is
     * no longer valid.
     */
    private fun loadBuildings(showProgress: Boolean) {
        if (showProgress) {
            binding.progress.visibility = View.VISIBLE
        }
        lifecycleScope.launch {
            try {
                val alive = RiusApi.checkUser(session.username, session.mode, session.token)
                if (!alive) {
                    showStatus(getString(R.string.session_expired))
                    session.clearSession()
                    DispCache.clearSessionUi()
                    goLogin()
                    return@launch
                }
                val payload = RiusApi.loadBuildings(session.username, session.mode)
                // The payload is stored before flatten runs, because flatten reads the display
                // settings and user diagrams from DispCache.
                DispCache.setPayload(payload)
                val items = flatten(payload.buildings)
                adapter.submit(items)
                if (items.isEmpty()) {
                    showStatus(getString(R.string.devices_empty))
                } else {
                    binding.emptyText.visibility = View.GONE
                }
                // Fetches values right away so new rows do not wait for the next loop pass.
                pollStatusesOnce()
                pollInlineDiagramsOnce()
            } catch (e: Exception) {
                // On failure the list is emptied and the error text is shown in its place; the
                // finally block hides the progress indicator in every case.
                adapter.submit(emptyList())
                showStatus(getString(R.string.load_error, e.message.orEmpty()))
            } finally {
                binding.progress.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Ids of zero or below are ignored, and the target must exist in the cached user diagrams and
     * be visible on the client. The list is rebuilt from the cached buildings without a network
     * call and scrolled to the top.
     */
    private fun switchMainUserDiagram(diagramId: Int) {
        if (diagramId <= 0) return
        val target = DispCache.userDiagrams.firstOrNull { it.id == diagramId }
        if (target == null || !DiagramDisplay.isVisibleOnClient(target.displayOn)) {
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        DispCache.activeUserDiagramId = diagramId
        adapter.submit(flatten(DispCache.buildings))
        binding.recycler.scrollToPosition(0)
        lifecycleScope.launch { pollInlineDiagramsOnce() }
    }

    private fun showStatus(message: String) {
        binding.emptyText.text = message
        binding.emptyText.visibility = View.VISIBLE
    }

    /**
     * Builds list items in this order: an optional UserDiagrams item, then for each building a
     * Header, its BuildingDiagram items and its Device items. A Device item can be followed by a
     * DeviceDiagrams item. A building with no devices to show and no main-window diagrams gets no
     * header at all.
     */
    private fun flatten(buildings: List<WebBuilding>): List<DeviceListItem> {
        val out = mutableListOf<DeviceListItem>()
        val showDeviceList = DispCache.showDeviceList()
        val embedDeviceDiagramsOnMain = DispCache.embedDeviceDiagramsOnMain()
        val userDiagrams = DispCache.resolveUserDiagramsForMain()
        if (userDiagrams.isNotEmpty()) {
            out.add(
                DeviceListItem.UserDiagrams(
                    diagramIds = userDiagrams.map { it.id },
                    allowControl = session.mode == "manage",
                    username = session.username,
                ),
            )
        }
        buildings.forEachIndexed { index, building ->
            val devices = building.connect.flatMap { it.device }
            val diagrams = DispCache.diagramsForMainWindow(building.diagram)
            // Uses indexBuilding when it is non-negative and otherwise the list position; for
            // example, indexBuilding -1 at position 2 gives 2.
            val buildingSort = building.indexBuilding.takeIf { it >= 0 } ?: index
            val showDevicesInBuilding = if (showDeviceList) devices else emptyList()
            if (showDevicesInBuilding.isEmpty() && diagrams.isEmpty()) return@forEachIndexed
            out.add(
                DeviceListItem.Header(
                    building.name.takeIf { it.isNotBlank() } ?: getString(R.string.building_unnamed),
                ),
            )
            diagrams.forEach { d ->
                out.add(
                    DeviceListItem.BuildingDiagram(
                        buildingIndex = buildingSort,
                        buildingName = building.name,
                        diagram = d,
                    ),
                )
            }
            // Control over a building's device diagrams comes from the building's own flag or from
            // "manage" mode.
            val buildingControl = building.control || session.mode == "manage"
            showDevicesInBuilding.forEach { d ->
                val idx = listOfNotNull(
                    d.iIndexSt.takeIf { it >= 0 },
                    d.iIndexConnectSt.takeIf { it >= 0 },
                )
                val statusMap = DispCache.cachedChannelValues(idx)
                out.add(
                    DeviceListItem.Device(
                        buildingName = building.name,
                        device = d,
                        statusValue = statusMap[d.iIndexSt].orEmpty(),
                        connectStatusValue = statusMap[d.iIndexConnectSt].orEmpty(),
                    ),
                )
                // A DeviceDiagrams row is added only when embedding is enabled and the device has
                // at least one main diagram.
                if (embedDeviceDiagramsOnMain &&
                    DiagramChannels.mainDiagrams(d.diagramsJson).isNotEmpty()
                ) {
                    out.add(
                        DeviceListItem.DeviceDiagrams(
                            device = d,
                            allowControl = buildingControl,
                            username = session.username,
                        ),
                    )
                }
            }
        }
        return out
    }

    /**
     * Each pass polls statuses, polls inline diagrams, refreshes charts and then waits POLL_MS.
     * The period is therefore 3 s plus the request time, and the loop ends when its job or the
     * lifecycle scope is cancelled.
     */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                pollStatusesOnce()
                pollInlineDiagramsOnce()
                adapter.refreshInlineCharts()
                delay(POLL_MS)
            }
        }
    }

    private suspend fun pollStatusesOnce() {
        val statusIds = adapter.statusChannelIds()
        try {
            // The request is sent even when statusIds is empty, so the epoch check below still
            // runs; values are only applied after it.
            val result = RiusApi.getValues(session.username, statusIds)
            if (!result.success) return
            // When noteDispEpoch returns true, the values are not applied: the structure is
            // reloaded and the toast is shown instead.
            if (DispCache.noteDispEpoch(result.dispEpoch)) {
                DispCache.clearStructureReloadPending()
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_reloaded, Toast.LENGTH_SHORT).show()
                }
                loadBuildings(showProgress = false)
                return
            }
            if (statusIds.isEmpty()) return
            // Ids and values are paired by position, and extra entries on either side are dropped;
            // for example, [10, 12] with ["1", "0"] gives {10="1", 12="0"}.
            val values = statusIds.zip(result.channelValue).toMap()
            DispCache.putChannelValues(values)
            adapter.updateStatuses(values)
        } catch (e: Exception) {
            // Ignored; the next poll tries again.
        }
    }

    /**
     * Returns before any request when no inline diagram channels are shown, so in that case only
     * the status poll notices epoch changes.
     */
    suspend fun pollInlineDiagramsOnce() {
        val channelIds = adapter.inlineDiagramChannelIds()
        if (channelIds.isEmpty()) return
        try {
            val result = RiusApi.getValues(session.username, channelIds)
            if (!result.success) return
            if (DispCache.noteDispEpoch(result.dispEpoch)) {
                DispCache.clearStructureReloadPending()
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_reloaded, Toast.LENGTH_SHORT).show()
                }
                loadBuildings(showProgress = false)
                return
            }
            val values = channelIds.zip(result.channelValue).toMap()
            DispCache.putChannelValues(values)
            adapter.applyInlineDiagramValues(values)
        } catch (e: Exception) {
            // Ignored; the next poll tries again.
        }
    }

    private fun showSetChannelDialog(device: WebDevice, indexChannel: Int, currentValue: String) {
        val match = DispCache.findDeviceById(device.id)
        // Writing is allowed when the device's building grants control or the session is in
        // "manage" mode.
        val control = (match?.buildingControl == true) || session.mode == "manage"
        if (!control) {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog title is the first non-blank name of a channel with this index in the
        // device's groups, and otherwise the generic hint text.
        val title = device.group
            .asSequence()
            .flatMap { g -> g.channels.asSequence() }
            .firstOrNull { it.indexChannel == indexChannel }
            ?.name
            ?.takeIf { it.isNotBlank() }
            ?: getString(R.string.hint_channel_value)
        val input = EditText(this).apply {
            setText(currentValue)
            setSelection(text.length)
            hint = getString(R.string.hint_channel_value)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(R.string.action_write) { _, _ ->
                val raw = input.text?.toString()?.trim()?.replace(',', '.').orEmpty()
                if (raw.isEmpty()) return@setPositiveButton
                writeChannel(device, indexChannel, raw)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showUserSetChannelDialog(indexChannel: Int, currentValue: String) {
        // User diagrams can be written only in "manage" mode.
        if (session.mode != "manage") {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        val title = channelNameByIndex(indexChannel)
            ?: getString(R.string.hint_channel_value)
        val input = EditText(this).apply {
            setText(currentValue)
            setSelection(text.length)
            hint = getString(R.string.hint_channel_value)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setPositiveButton(R.string.action_write) { _, _ ->
                val raw = input.text?.toString()?.trim()?.replace(',', '.').orEmpty()
                if (raw.isEmpty()) return@setPositiveButton
                writeUserChannel(indexChannel, raw)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Searches every building, connection, device and group in cache order and returns the first
     * non-blank name; blank names do not stop the search.
     */
    private fun channelNameByIndex(indexChannel: Int): String? {
        for (b in DispCache.buildings) {
            for (c in b.connect) {
                for (d in c.device) {
                    for (g in d.group) {
                        val ch = g.channels.firstOrNull { it.indexChannel == indexChannel }
                        if (ch != null && !ch.name.isNullOrBlank()) {
                            return ch.name
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Repeats the permission check because the adapter can call this directly, without the dialog.
     */
    private fun writeChannel(device: WebDevice, indexChannel: Int, value: String) {
        val match = DispCache.findDeviceById(device.id)
        val control = (match?.buildingControl == true) || session.mode == "manage"
        if (!control) {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                RiusApi.setChannel(session.username, indexChannel, value)
                // After a successful write, the written value goes into the cache at once, and the
                // inline diagrams are then polled again.
                DispCache.putChannelValues(mapOf(indexChannel to value))
                Toast.makeText(this@DevicesActivity, R.string.write_ok, Toast.LENGTH_SHORT).show()
                pollInlineDiagramsOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(
                    this@DevicesActivity,
                    getString(R.string.write_error, e.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Works like writeChannel but is gated only on "manage" mode, since user diagrams have no
     * building.
     */
    private fun writeUserChannel(indexChannel: Int, value: String) {
        if (session.mode != "manage") {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                RiusApi.setChannel(session.username, indexChannel, value)
                DispCache.putChannelValues(mapOf(indexChannel to value))
                Toast.makeText(this@DevicesActivity, R.string.write_ok, Toast.LENGTH_SHORT).show()
                pollInlineDiagramsOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(
                    this@DevicesActivity,
                    getString(R.string.write_error, e.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun showAboutDialog() {
        // The build time is shown as day.month.year in the device locale.
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            .format(Date(BuildConfig.BUILD_TIME_MS))
        AlertDialog.Builder(this)
            .setTitle(R.string.about_title)
            .setMessage(
                getString(
                    R.string.about_message,
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE,
                    date,
                ),
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun openPopupDiagram(device: WebDevice, diagramId: Int) {
        val item = DiagramChannels.findDiagramJson(device.diagramsJson, diagramId)
        if (item == null) {
            endOutgoingNavigationFreeze()
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        // Either key spelling marks a diagram as a popup.
        val isPopup = item.optBoolean("isPopup", false) || item.optBoolean("IsPopup", false)
        // A non-popup device diagram is refused and the list is unfrozen.
        if (!isPopup) {
            endOutgoingNavigationFreeze()
            Toast.makeText(this, R.string.diagram_not_popup, Toast.LENGTH_SHORT).show()
            return
        }
        DiagramActivity.open(this, device, diagramId)
    }

    private fun openUserPopupDiagram(diagramId: Int) {
        val item = DiagramChannels.findDiagramJson(DispCache.userDiagramsJson, diagramId)
        if (item == null) {
            endOutgoingNavigationFreeze()
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        val isPopup = item.optBoolean("isPopup", false) || item.optBoolean("IsPopup", false)
        // A non-popup user diagram replaces the main user diagram instead of opening a new screen.
        if (!isPopup) {
            endOutgoingNavigationFreeze()
            switchMainUserDiagram(diagramId)
            return
        }
        DiagramActivity.openUser(this, diagramId)
    }

    private fun goLogin() {
        val intent = Intent(this, LoginActivity::class.java).apply {
            // Clearing the task stops the user from going back to this screen after logout or an
            // expired session.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    companion object {
        /**
         * Pause between the end of one polling pass and the start of the next, in milliseconds.
         */
        private const val POLL_MS = 3000L
    }
}
