/*
 * Shows one device's screen: a list of its groups with optional hub diagrams in a WebView, or,
 * after a group is tapped, that group's channels with read and edit actions. onCreate resolves the
 * device from DispCache by the three indices passed in the intent, works out write permission,
 * wires the views and shows the group level. While resumed, a coroutine polls every POLL_MS for
 * the status LED values and then for either the open group's channels or the diagram channels,
 * depending on `level`. Every poll caches the values it receives in DispCache and finishes the
 * activity if the returned epoch reports the structure closed. Writes come from the channel dialog
 * or from the page's JavaScript bridge, and all are gated by `allowControl`.
 */
package com.bralerex.disp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.bralerex.disp.api.RiusApi
import com.bralerex.disp.api.WebDevice
import com.bralerex.disp.api.WebGroup
import com.bralerex.disp.databinding.ActivityDeviceDetailBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DeviceDetailActivity : AppCompatActivity() {

    /**
     * Selects which list the recycler shows. It also decides what the back button does and what
     * each poll tick fetches.
     */
    enum class Level { Groups, Channels }

    lateinit var session: SessionStore
    lateinit var binding: ActivityDeviceDetailBinding
    private lateinit var device: WebDevice
    private var buildingName: String = ""

    /**
     * Changed only by showGroups and openGroup. The polling loop reads it on every tick, so
     * switching level takes effect on the next tick.
     */
    var level: Level = Level.Groups
    private var pollJob: Job? = null

    private val groupAdapter = GroupListAdapter(::openGroup)
    private val channelAdapter = ChannelListAdapter(
        { group -> requestReadGroup(group.indexGroup) },
        { item -> showEditDialog(item) },
    )

    /**
     * True when the building allows control or the session mode is "manage". It gates editing in
     * the channel list, the diagram page's write flag and both write paths.
     */
    private var allowControl: Boolean = false
    private var buildingControl: Boolean = false
    private var toolbarLed: View? = null
    private var toolbarTitleText: TextView? = null
    /**
     * Last status and connection-status strings. They are compared on each poll so the LED is
     * redrawn only when one of them changes.
     */
    private var statusValue: String = ""
    private var connectStatusValue: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        // Everything below needs a logged-in session, so without one the activity closes before
        // any view is inflated.
        if (!session.isLoggedIn()) {
            finish()
            return
        }
        // Applied before any RiusApi call made later in this activity.
        RiusApi.applySession(session)

        val indexBuilding = intent.getIntExtra(EXTRA_INDEX_BUILDING, -1)
        val indexConnect = intent.getIntExtra(EXTRA_INDEX_CONNECT, -1)
        val indexDevice = intent.getIntExtra(EXTRA_INDEX_DEVICE, -1)

        // The intent carries only indices, so the device must already be in DispCache. If the
        // lookup misses, the activity shows a toast and closes.
        val resolved = DispCache.findDevice(indexBuilding, indexConnect, indexDevice)
        if (resolved == null) {
            Toast.makeText(this, R.string.device_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        device = resolved.device
        buildingName = resolved.buildingName
        buildingControl = resolved.buildingControl
        allowControl = buildingControl || session.mode == "manage"
        forceShowDiagrams = intent.getBooleanExtra(EXTRA_FORCE_SHOW_DIAGRAMS, false)

        binding = ActivityDeviceDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars(binding.appBar, binding.scrollHost)
        setupToolbarWithLed()
        binding.toolbar.setNavigationOnClickListener { handleToolbarBack() }
        binding.toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.isNestedScrollingEnabled = false

        binding.swipeRefresh.setOnRefreshListener {
            lifecycleScope.launch { pollStatusLoop() }
        }

        // At channel level, back returns to the groups. At group level, the callback disables
        // itself and re-dispatches, so the default handling closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (level == Level.Channels) {
                    showGroups()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // A device without groups whose diagrams are all popups has nothing to show here.
        if (device.group.isEmpty()) {
            // `all` is true on an empty list, so a device with no groups and no diagrams also gets
            // this toast. The activity stays open either way.
            val onlyPopupDiagrams = device.diagram.all { it.isPopup }
            if (onlyPopupDiagrams) {
                Toast.makeText(this, R.string.device_no_channels, Toast.LENGTH_SHORT).show()
            }
        }

        bindDiagramsWebView()
        bindDeviceHeader()
        showGroups()
    }

    override fun onResume() {
        super.onResume()
        // If a structure reload was flagged while this screen was in the background, the cached
        // device may be stale, so the activity closes instead of polling.
        if (DispCache.isStructureReloadPending()) {
            finish()
            return
        }
        startPolling()
    }

    override fun onPause() {
        stopPolling()
        super.onPause()
    }

    override fun onDestroy() {
        // onCreate can finish before the binding is inflated (no login, or unknown device), so the
        // WebView is only torn down when the binding exists.
        if (::binding.isInitialized) {
            binding.diagramsWebView.stopLoading()
            binding.diagramsWebView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Replaces the toolbar's built-in title with a custom view holding a text and a status LED.
     * The LED starts from the empty status strings until the first poll fills them.
     */
    private fun setupToolbarWithLed() {
        binding.toolbar.title = null
        binding.toolbar.subtitle = null
        val titleView = LayoutInflater.from(this).inflate(
            R.layout.view_toolbar_title_with_led,
            binding.toolbar,
            false,
        )
        toolbarTitleText = titleView.findViewById(R.id.textToolbarTitle)
        toolbarLed = titleView.findViewById(R.id.toolbarStatusLed)
        binding.toolbar.addView(titleView)
        setToolbarDeviceTitle(deviceDisplayName())
        DeviceStatusLed.apply(toolbarLed, statusValue, connectStatusValue)
    }

    private fun setToolbarDeviceTitle(title: String) {
        toolbarTitleText?.text = title
    }

    private fun handleToolbarBack() {
        if (level == Level.Channels) {
            showGroups()
        } else {
            finish()
        }
    }

    /**
     * Falls back to a label built from the device id when the name is blank.
     */
    private fun deviceDisplayName(): String =
        device.name.ifBlank { "Прибор #${device.id}" }

    private fun bindDeviceHeader() {
        val header = binding.deviceHeader
        if (buildingName.isNotBlank()) {
            header.textBuildingName.text = buildingName
            header.textBuildingName.visibility = View.VISIBLE
        } else {
            header.textBuildingName.visibility = View.GONE
        }
        header.textDeviceName.text = deviceDisplayName()
    }

    /**
     * Resets to the group level and reloads the hub diagrams. This is called both at start-up and
     * on every return from a channel list.
     */
    private fun showGroups() {
        level = Level.Groups
        setToolbarDeviceTitle(deviceDisplayName())
        binding.deviceHeader.root.visibility = View.VISIBLE
        binding.recycler.adapter = groupAdapter
        groupAdapter.submit(device.group)
        binding.swipeRefresh.isEnabled = true
        loadHubDiagrams()
    }

    /**
     * Builds the channel list: a header item carrying building, device and group, then one item
     * per channel. For example, in manage mode a channel whose `edit` flag is false is still shown
     * as read-only.
     */
    private fun openGroup(group: WebGroup) {
        level = Level.Channels
        setToolbarDeviceTitle("${deviceDisplayName()} — ${group.name}")
        binding.deviceHeader.root.visibility = View.GONE
        binding.diagramsFrame.visibility = View.GONE
        val items = mutableListOf<ChannelListItem>()
        items.add(ChannelListItem.Toolbar(buildingName, deviceDisplayName(), group))
        for (channel in group.channels) {
            val canEdit = allowControl && channel.edit
            items.add(ChannelListItem.Channel(group, channel, channel.value, canEdit))
        }
        binding.recycler.adapter = channelAdapter
        channelAdapter.submit(items)
        binding.swipeRefresh.isEnabled = true
        // Posted so the scroll runs after the new adapter has been laid out, which brings a
        // freshly opened group to its top.
        binding.scrollHost.post {
            binding.scrollHost.scrollTo(0, 0)
            binding.recycler.scrollToPosition(0)
        }
    }

    /**
     * Set only in onPageFinished. Diagram polling and chart refresh stay idle until the page
     * script has been initialised.
     */
    private var diagramsPageReady = false
    private var hasDiagramCharts = false
    private var diagramChannelIds: List<Int> = emptyList()
    private var forceShowDiagrams = false

    /**
     * JavaScript and DOM storage are required by the local diagram page. The bridge object is
     * exposed to that page under the name AndroidBridge.
     */
    private fun bindDiagramsWebView() {
        val web = binding.diagramsWebView
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.loadWithOverviewMode = false
        WebViewZoomHelper.enablePinchZoom(web)
        WebViewZoomHelper.installContentScrollLock(web)
        web.addJavascriptInterface(HubBridge(), "AndroidBridge")
        web.webChromeClient = WebChromeClient()
    }

    /**
     * Unless the device list is hidden or diagrams are forced through the intent, the diagram
     * frame is hidden and the diagram state is cleared so polling skips it.
     */
    private fun loadHubDiagrams() {
        // Diagrams are shown on the device screen only when the device list is hidden or they are forced.
        if (!DispCache.hideDeviceList && !forceShowDiagrams) {
            binding.diagramsFrame.visibility = View.GONE
            diagramChannelIds = emptyList()
            hasDiagramCharts = false
            diagramsPageReady = false
            return
        }
        val diagrams = DiagramChannels.mainDiagrams(device.diagramsJson)
        if (diagrams.isEmpty()) {
            binding.diagramsFrame.visibility = View.GONE
            diagramChannelIds = emptyList()
            hasDiagramCharts = false
            return
        }
        binding.diagramsFrame.visibility = View.VISIBLE
        binding.diagramsProgress.visibility = View.VISIBLE
        diagramChannelIds = DiagramChannels.collectIds(diagrams)
        // Chart refreshes in the poll loop happen only when at least one main diagram has a
        // non-empty `chart` array.
        hasDiagramCharts = diagrams.any { d ->
            (d.optJSONArray("chart")?.length() ?: 0) > 0
        }
        diagramsPageReady = false

        val arr = JSONArray()
        diagrams.forEach { arr.put(it) }
        val channelMeta = DiagramChannels.channelMetaJson(device.group)
        // Quoted so the username can be spliced into the script below as a JavaScript string
        // literal.
        val userJson = JSONObject.quote(session.username)
        val canWrite = if (allowControl) "true" else "false"
        // Seeds the page with the last cached values, so diagrams show data before the first
        // diagram poll returns.
        val initialValues = DispCache.cachedChannelValuesJson(diagramChannelIds)
        // A new client is set on each load. Its onPageFinished injects the diagrams, metadata,
        // write flag and username into `showDiagrams`. If that throws, the error text is shown in
        // the page's `empty` element.
        binding.diagramsWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                diagramsPageReady = true
                binding.diagramsProgress.visibility = View.GONE
                binding.diagramsWebView.evaluateJavascript(
                    """
                    (function(){
                      try {
                        showDiagrams($arr, $channelMeta, $canWrite, $userJson, {
                          naturalSize: true,
                          initialValues: $initialValues
                        });
                      } catch (e) {
                        document.getElementById('empty').style.display='block';
                        document.getElementById('empty').textContent='Ошибка: '+(e && e.message ? e.message : e);
                      }
                    })();
                """.trimIndent(),
                    null,
                )
                lifecycleScope.launch { pollDiagramsOnPageFinished() }
            }
        }
        // The page is bundled in the app's assets. Injection waits for onPageFinished because
        // `showDiagrams` exists only after the page has loaded.
        binding.diagramsWebView.loadUrl("file:///android_asset/diagram/diagram.html")
    }

    /**
     * Converts the page's reported CSS height to device pixels. For example, 300 CSS px at density
     * 2.75 gives 825 px. Layout params are reassigned only when the height actually changes.
     */
    private fun applyDiagramsHeight(cssPx: Int) {
        if (cssPx <= 0) return
        val heightPx = (cssPx * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val web = binding.diagramsWebView
        val lp = web.layoutParams
        if (lp.height != heightPx) {
            lp.height = heightPx
            web.layoutParams = lp
        }
        WebViewZoomHelper.resetScrollIfNotZoomed(web)
    }

    inner class HubBridge {
        @JavascriptInterface
        fun onContentHeight(cssPx: Int) {
            runOnUiThread { applyDiagramsHeight(cssPx) }
        }

        @JavascriptInterface
        fun fetchArc(requestJson: String, callbackId: String) {
            lifecycleScope.launch {
                hubBridgeFetchArc(callbackId, requestJson)
            }
        }

        @JavascriptInterface
        fun requestSetChannel(indexChannel: Int, currentValue: String) {
            runOnUiThread { showSetChannelDialog(indexChannel, currentValue) }
        }

        @JavascriptInterface
        fun setChannel(indexChannel: Int, value: String) {
            // The value is trimmed and a decimal comma becomes a dot before writing, so "12,5" is
            // sent as "12.5". The permission check happens in writeChannel.
            runOnUiThread { writeChannel(indexChannel, value.trim().replace(',', '.')) }
        }

        @JavascriptInterface
        fun openPopupDiagram(diagramId: Int) {
            runOnUiThread {
                val json = DiagramChannels.findDiagramJson(device.diagramsJson, diagramId)
                if (json == null) {
                    Toast.makeText(this@DeviceDetailActivity, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // Both key spellings are accepted. Only diagrams flagged as popups open in
                // DiagramActivity, and any other id only produces a toast.
                val isPopup = json.optBoolean("isPopup", false) || json.optBoolean("IsPopup", false)
                if (!isPopup) {
                    Toast.makeText(this@DeviceDetailActivity, R.string.diagram_not_popup, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                DiagramActivity.open(this@DeviceDetailActivity, device, diagramId)
            }
        }
    }

    private fun startPolling() {
        // Cancels any previous loop first so that repeated resumes never leave two loops running.
        stopPolling()
        pollJob = lifecycleScope.launch {
            while (isActive) {
                pollStatusOnce()
                when (level) {
                    Level.Channels -> pollChannelsOnce()
                    Level.Groups -> {
                        pollDiagramValuesOnce()
                        if (hasDiagramCharts && diagramsPageReady) {
                            binding.diagramsWebView.evaluateJavascript(
                                "refreshMobileCharts(false);",
                                null,
                            )
                        }
                    }
                }
                // The delay follows the requests, so each cycle lasts POLL_MS plus the time the
                // calls take.
                delay(POLL_MS)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Reads the device's status and connection-status channels. A negative index means the channel
     * is absent. The set merges equal indices, so if both are 12 only [12] is requested and both
     * fields receive the same value.
     */
    suspend fun pollStatusOnce() {
        val indexes = mutableSetOf<Int>()
        if (device.iIndexSt >= 0) indexes.add(device.iIndexSt)
        if (device.iIndexConnectSt >= 0) indexes.add(device.iIndexConnectSt)
        try {
            val indexList = indexes.toList()
            val result = RiusApi.getValues(session.username, indexList)
            if (!result.success) return
            // The epoch is checked even when no indices were requested, so a closed structure
            // still finishes the activity.
            if (DispCache.noteDispEpoch(result.dispEpoch)) {
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_closed, Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
            if (indexList.isEmpty()) return
            // Values are paired with ids by position. If the server returns fewer values than ids,
            // the unmatched ids are dropped and keep their previous state.
            val values = indexList.zip(result.channelValue).toMap()
            DispCache.putChannelValues(values)
            var changed = false
            if (device.iIndexSt >= 0 && values.containsKey(device.iIndexSt)) {
                val next = values[device.iIndexSt].orEmpty()
                if (next != statusValue) {
                    statusValue = next
                    changed = true
                }
            }
            if (device.iIndexConnectSt >= 0 && values.containsKey(device.iIndexConnectSt)) {
                val next = values[device.iIndexConnectSt].orEmpty()
                if (next != connectStatusValue) {
                    connectStatusValue = next
                    changed = true
                }
            }
            if (changed) {
                DeviceStatusLed.apply(toolbarLed, statusValue, connectStatusValue)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Polls only the channels currently held by the channel adapter. When no group is open, or the
     * group is empty, it makes no request.
     */
    suspend fun pollChannelsOnce() {
        val ids = channelAdapter.channelIds()
        if (ids.isEmpty()) return
        try {
            val result = RiusApi.getValues(session.username, ids)
            if (!result.success) return
            if (DispCache.noteDispEpoch(result.dispEpoch)) {
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_closed, Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
            val values = ids.zip(result.channelValue).toMap()
            DispCache.putChannelValues(values)
            channelAdapter.updateValues(values)
        } catch (_: Exception) {
        }
    }

    suspend fun pollDiagramValuesOnce() {
        if (!diagramsPageReady || diagramChannelIds.isEmpty()) return
        try {
            val result = RiusApi.getValues(session.username, diagramChannelIds)
            if (!result.success) return
            if (DispCache.noteDispEpoch(result.dispEpoch)) {
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_closed, Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
            val obj = JSONObject()
            val byChannel = mutableMapOf<Int, String>()
            // Unlike the zip used elsewhere, every diagram channel gets an entry here. A missing
            // value becomes "", so ids [5, 9] with values ["1"] give {"5":"1","9":""}.
            diagramChannelIds.forEachIndexed { i, ch ->
                val v = result.channelValue.getOrElse(i) { "" }
                obj.put(ch.toString(), v)
                byChannel[ch] = v
            }
            DispCache.putChannelValues(byChannel)
            // The values are pushed to the page in a single call, applied without animation.
            binding.diagramsWebView.evaluateJavascript(
                "applyChannelValues($obj, { instant: true });",
                null,
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Asks the server to read the given group from the device. It reports only success or the
     * exception message and does not refresh the list itself.
     */
    private fun requestReadGroup(indexGroup: Int) {
        lifecycleScope.launch {
            try {
                RiusApi.readGroupByDevice(session.username, device.id, indexGroup)
                Toast.makeText(this@DeviceDetailActivity, R.string.read_group_ok, Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(
                    this@DeviceDetailActivity,
                    getString(R.string.read_group_error, e.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Pre-fills the dialog with the channel's live value and puts the cursor at the end. Empty
     * input is ignored, and a trimmed non-empty value is passed to writeChannelValue.
     */
    private fun showEditDialog(item: ChannelListItem.Channel) {
        val input = EditText(this).apply {
            setText(item.liveValue)
            setSelection(text.length)
            hint = getString(R.string.hint_channel_value)
        }
        AlertDialog.Builder(this)
            .setTitle(item.channel.name)
            .setView(input)
            .setPositiveButton(R.string.action_write) { _, _ ->
                val value = input.text?.toString().orEmpty().trim()
                if (value.isEmpty()) return@setPositiveButton
                lifecycleScope.launch { writeChannelValue(item, value) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Entered from the diagram page. Permission is checked before the dialog opens, and again in
     * writeChannel when it writes.
     */
    private fun showSetChannelDialog(indexChannel: Int, currentValue: String) {
        if (!allowControl) {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        // Takes the first channel with this index from any group. A missing or blank name falls
        // back to the input hint as the dialog title.
        val channelName = device.group
            .asSequence()
            .flatMap { group -> group.channels.asSequence() }
            .firstOrNull { it.indexChannel == indexChannel }
            ?.name
            ?.ifBlank { null }
            ?: getString(R.string.hint_channel_value)
        val input = EditText(this).apply {
            setText(currentValue)
            setSelection(text.length)
            hint = getString(R.string.hint_channel_value)
        }
        AlertDialog.Builder(this)
            .setTitle(channelName)
            .setView(input)
            .setPositiveButton(R.string.action_write) { _, _ ->
                val value = input.text?.toString().orEmpty().trim().replace(',', '.')
                if (value.isEmpty()) return@setPositiveButton
                writeChannel(indexChannel, value)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * On success the value is cached at once and the diagram values are re-polled, so the page
     * updates before the next tick.
     */
    private fun writeChannel(indexChannel: Int, value: String) {
        if (!allowControl) {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                RiusApi.setChannel(session.username, indexChannel, value)
                DispCache.putChannelValues(mapOf(indexChannel to value))
                Toast.makeText(this@DeviceDetailActivity, R.string.write_ok, Toast.LENGTH_SHORT).show()
                pollDiagramValuesOnce()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the lifecycle scope is not reported to the user as a
                // write error.
                throw e
            } catch (e: Exception) {
                Toast.makeText(
                    this@DeviceDetailActivity,
                    getString(R.string.write_error, e.message.orEmpty()),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    companion object {
        private const val POLL_MS = 2000L
        private const val EXTRA_INDEX_BUILDING = "ib"
        private const val EXTRA_INDEX_CONNECT = "ic"
        private const val EXTRA_INDEX_DEVICE = "id"
        private const val EXTRA_FORCE_SHOW_DIAGRAMS = "forceShowDiagrams"

        /**
         * Passes the device's building, connect and device indices rather than the device object.
         * The target activity resolves them through DispCache.findDevice.
         */
        fun open(context: Context, device: WebDevice, forceShowDiagrams: Boolean = false) {
            context.startActivity(
                Intent(context, DeviceDetailActivity::class.java)
                    .putExtra(EXTRA_INDEX_BUILDING, device.indexBuilding)
                    .putExtra(EXTRA_INDEX_CONNECT, device.indexConnect)
                    .putExtra(EXTRA_INDEX_DEVICE, device.indexDevice)
                    .putExtra(EXTRA_FORCE_SHOW_DIAGRAMS, forceShowDiagrams),
            )
        }
    }
}
