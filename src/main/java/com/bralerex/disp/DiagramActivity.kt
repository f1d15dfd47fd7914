/*
 * Shows one diagram, picked from a JSON list of diagrams, inside a WebView page loaded from the
 * app assets, for one of three scopes: device, user or building, chosen by an intent extra.
 * onCreate checks the session, resolves the diagram list and write permission from DispCache, then
 * loads the page. When the page finishes loading, the diagram is injected through JavaScript and a
 * coroutine polls channel values every two seconds and pushes them into the page. Script on the
 * page calls back through ArcBridge to fetch archive data, write channel values or open other
 * diagrams and devices. Polling follows onResume and onPause, and the screen finishes when the
 * structure epoch changes or a structure reload is pending.
 */
package com.bralerex.disp

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bralerex.disp.api.DiagramScope
import com.bralerex.disp.api.RiusApi
import com.bralerex.disp.api.WebDevice
import com.bralerex.disp.databinding.ActivityDiagramBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class DiagramActivity : AppCompatActivity() {

    companion object {
        /**
         * The delay counts from the end of pollOnce, so the real period is the request time plus
         * two seconds.
         */
        private const val POLL_MS = 2_000L

        private const val EXTRA_SCOPE = "scope"
        private const val SCOPE_DEVICE = "device"
        private const val SCOPE_USER = "user"
        private const val SCOPE_BUILDING = "building"

        private const val EXTRA_IB = "ib"
        private const val EXTRA_IC = "ic"
        private const val EXTRA_ID = "id"
        private const val EXTRA_DIAGRAM_ID = "diagramId"
        private const val EXTRA_BUILDING_INDEX = "buildingIndex"

        /**
         * The factories store the scope and indices as extras, and resolveDiagramContext reads
         * them back with -1 defaults, so a missing extra makes the cache lookup fail and the
         * screen close.
         */
        fun open(context: Context, device: WebDevice, diagramId: Int) {
            context.startActivity(
                Intent(context, DiagramActivity::class.java)
                    .putExtra(EXTRA_SCOPE, SCOPE_DEVICE)
                    .putExtra(EXTRA_IB, device.indexBuilding)
                    .putExtra(EXTRA_IC, device.indexConnect)
                    .putExtra(EXTRA_ID, device.indexDevice)
                    .putExtra(EXTRA_DIAGRAM_ID, diagramId),
            )
        }

        fun openUser(context: Context, diagramId: Int) {
            context.startActivity(
                Intent(context, DiagramActivity::class.java)
                    .putExtra(EXTRA_SCOPE, SCOPE_USER)
                    .putExtra(EXTRA_DIAGRAM_ID, diagramId),
            )
        }

        fun openBuilding(context: Context, buildingIndex: Int, diagramId: Int) {
            context.startActivity(
                Intent(context, DiagramActivity::class.java)
                    .putExtra(EXTRA_SCOPE, SCOPE_BUILDING)
                    .putExtra(EXTRA_BUILDING_INDEX, buildingIndex)
                    .putExtra(EXTRA_DIAGRAM_ID, diagramId),
            )
        }
    }

    lateinit var binding: ActivityDiagramBinding
        private set

    private lateinit var session: SessionStore
    private var device: WebDevice? = null
    /**
     * Gates showSetChannelDialog and writeChannel, and is passed to the page as the allow argument
     * of showDiagram.
     */
    private var allowControl = false
    /**
     * Holds the JSON array text of diagrams for the current scope; switchToDiagram and
     * openStackedPopupDiagram search only this list.
     */
    private var diagramsJson = "[]"
    private var diagramId = -1
    private var buildingIndex = -1
    /**
     * The order matters, because pollOnce pairs returned values with these IDs by position.
     */
    private var channelIds: List<Int> = emptyList()
    /**
     * Stays false while the page loads; pollOnce and onResume check it so no script runs against a
     * page that has not finished loading.
     */
    private var pageReady = false
    private var hasCharts = false
    private var pollJob: Job? = null
    private var scope: DiagramScope = DiagramScope.Device
    private var titlePrefix: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        // Finishing here leaves binding uninitialized, which is why onDestroy checks
        // ::binding.isInitialized.
        if (!session.isLoggedIn()) {
            finish()
            return
        }
        RiusApi.applySession(session)

        // A missing or unknown scope extra falls back to Device.
        scope = when (intent.getStringExtra(EXTRA_SCOPE)) {
            SCOPE_BUILDING -> DiagramScope.Building
            SCOPE_USER -> DiagramScope.User
            else -> DiagramScope.Device
        }
        diagramId = intent.getIntExtra(EXTRA_DIAGRAM_ID, -1)
        buildingIndex = intent.getIntExtra(EXTRA_BUILDING_INDEX, -1)

        // Must run before findDiagramJson, because it is what fills diagramsJson for the chosen
        // scope.
        if (!resolveDiagramContext()) {
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val diagram = DiagramChannels.findDiagramJson(diagramsJson, diagramId)
        if (diagram == null) {
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding = ActivityDiagramBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars(binding.appBar, binding.diagramHost)
        applyToolbar(diagram)
        // The client set in bindWebView is replaced right away by loadDiagramIntoWeb, whose client
        // also injects the diagram and starts polling.
        bindWebView()
        loadDiagramIntoWeb(diagram)
    }

    private fun resolveDiagramContext(): Boolean {
        when (scope) {
            DiagramScope.Device -> {
                val ib = intent.getIntExtra(EXTRA_IB, -1)
                val ic = intent.getIntExtra(EXTRA_IC, -1)
                val id = intent.getIntExtra(EXTRA_ID, -1)
                val ref = DispCache.findDevice(ib, ic, id) ?: return false
                device = ref.device
                // Control is allowed when the building grants it or the session mode is "manage".
                allowControl = ref.buildingControl || session.mode == "manage"
                diagramsJson = ref.device.diagramsJson
                // Example: building name "Boiler room" and a blank device name with id 7 give
                // "Boiler room · Прибор #7".
                titlePrefix = buildString {
                    if (ref.buildingName.isNotBlank()) append(ref.buildingName).append(" · ")
                    append(ref.device.name.ifBlank { "Прибор #${ref.device.id}" })
                }
            }
            DiagramScope.User -> {
                diagramsJson = DispCache.userDiagramsJson
                allowControl = session.mode == "manage"
                titlePrefix = getString(R.string.diagram_user_scope)
                // Only positive IDs are recorded as the active user diagram.
                if (diagramId > 0) DispCache.activeUserDiagramId = diagramId
            }
            DiagramScope.Building -> {
                val building = DispCache.findBuilding(buildingIndex) ?: return false
                diagramsJson = building.diagramsJson
                allowControl = building.control || session.mode == "manage"
                titlePrefix = building.name.ifBlank { getString(R.string.building_unnamed) }
            }
        }
        return true
    }

    private fun applyToolbar(diagram: JSONObject) {
        val diagramName = diagram.optString("name").ifBlank { getString(R.string.diagram_fallback) }
        // With a non-blank prefix the title is built from the diagram_toolbar_title format string;
        // otherwise it is just the diagram name.
        binding.toolbar.title = if (titlePrefix.isNotBlank()) {
            getString(R.string.diagram_toolbar_title, titlePrefix, diagramName)
        } else {
            diagramName
        }
        binding.toolbar.subtitle = null
        binding.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        binding.toolbar.setTitleTextAppearance(this, R.style.ToolbarTitleBold)
        binding.toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.attachBrandMark()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun bindWebView() {
        binding.webView.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            WebViewZoomHelper.enablePinchZoom(this)
            addJavascriptInterface(ArcBridge(), "AndroidBridge")
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    pageReady = true
                    binding.progress.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Each call reloads the whole HTML page and clears pageReady, so every diagram switch injects
     * from scratch in onPageFinished.
     */
    private fun loadDiagramIntoWeb(diagram: JSONObject) {
        channelIds = DiagramChannels.collectIds(diagram)
        val charts = diagram.optJSONArray("chart")
        // Decides whether pollOnce also asks the page to refresh its charts.
        hasCharts = charts != null && charts.length() > 0
        pageReady = false
        binding.progress.visibility = View.VISIBLE
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pageReady = true
                binding.progress.visibility = View.GONE
                injectDiagram(diagram)
                startPolling()
            }
        }
        binding.webView.loadUrl("file:///android_asset/diagram/diagram.html")
    }

    private fun switchToDiagram(newDiagramId: Int, requirePopup: Boolean = false) {
        // IDs of zero or below are ignored; when requirePopup is set, either key spelling,
        // "isPopup" or "IsPopup", marks a popup.
        if (newDiagramId <= 0) return
        val diagram = DiagramChannels.findDiagramJson(diagramsJson, newDiagramId)
        if (diagram == null) {
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        if (requirePopup && !diagram.optBoolean("isPopup", false) && !diagram.optBoolean("IsPopup", false)) {
            Toast.makeText(this, R.string.diagram_not_popup, Toast.LENGTH_SHORT).show()
            return
        }
        diagramId = newDiagramId
        if (scope == DiagramScope.User) {
            DispCache.activeUserDiagramId = newDiagramId
        }
        // The poll is stopped before the reload so that no values are pushed into the page being
        // replaced; it restarts from the new onPageFinished.
        pollJob?.cancel()
        applyToolbar(diagram)
        loadDiagramIntoWeb(diagram)
    }

    /** Всплывающая схема открывается отдельным экраном поверх текущего. */
    private fun openStackedPopupDiagram(newDiagramId: Int) {
        // Unlike switchToDiagram, this starts a new activity with the same scope, so Back returns
        // to the current diagram; in Device scope nothing happens if device is null.
        if (newDiagramId <= 0 || newDiagramId == diagramId) return
        val diagram = DiagramChannels.findDiagramJson(diagramsJson, newDiagramId)
        if (diagram == null) {
            Toast.makeText(this, R.string.diagram_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        if (!diagram.optBoolean("isPopup", false) && !diagram.optBoolean("IsPopup", false)) {
            Toast.makeText(this, R.string.diagram_not_popup, Toast.LENGTH_SHORT).show()
            return
        }
        when (scope) {
            DiagramScope.Device -> {
                val dev = device ?: return
                open(this, dev, newDiagramId)
            }
            DiagramScope.User -> openUser(this, newDiagramId)
            DiagramScope.Building -> openBuilding(this, buildingIndex, newDiagramId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Polling restarts here only for a page that has already loaded; on first start,
        // onPageFinished starts it instead.
        if (DispCache.isStructureReloadPending()) {
            // Структура ожидает перезагрузки — закрываем экран.
            finish()
            return
        }
        if (pageReady) startPolling()
    }

    override fun onPause() {
        // Cancelling here stops network polling while the screen is not in the foreground.
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            binding.webView.stopLoading()
            binding.webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Builds one self-invoking script: JSON objects and arrays are inlined as literals through
     * toString, strings go through JSONObject.quote, and an exception from showDiagram is shown in
     * the page element with id 'empty'.
     */
    private fun injectDiagram(diagram: JSONObject) {
        val channelMeta = when (scope) {
            // Device scope sends metadata only for that device's channel groups; the other scopes
            // send metadata for every cached channel.
            DiagramScope.Device -> DiagramChannels.channelMetaJson(device?.group ?: emptyList())
            else -> DispCache.allChannelMetaJson()
        }
        val username = JSONObject.quote(session.username)
        val scopeName = when (scope) {
            DiagramScope.Device -> "device"
            DiagramScope.User -> "user"
            DiagramScope.Building -> "building"
        }
        val scopeArg = JSONObject.quote(scopeName)
        val userDiagramIds = JSONArray().apply {
            DispCache.userDiagrams.forEach { put(it.id) }
        }
        val deviceInfoJson = DispCache.deviceButtonInfoJson()
        // Cached values let the page show numbers before the first poll answers.
        val initialValues = DispCache.cachedChannelValuesJson(channelIds)
        val allowArg = if (allowControl) "true" else "false"
        val init = """
            (function(){
              try {
                window.diagramScope = $scopeArg;
                window.userDiagramIds = $userDiagramIds;
                window.deviceButtonInfo = $deviceInfoJson;
                showDiagram($diagram, $channelMeta, $allowArg, $username, {
                  initialValues: $initialValues
                });
              } catch (e) {
                document.getElementById('empty').style.display='block';
                document.getElementById('empty').textContent='Ошибка: '+(e && e.message ? e.message : e);
              }
            })();
        """.trimIndent()
        binding.webView.evaluateJavascript(init, null)
    }

    private fun startPolling() {
        pollJob?.cancel()
        // Cancelling first keeps at most one polling loop running, and lifecycleScope ends the
        // loop when the activity is destroyed.
        pollJob = lifecycleScope.launch {
            while (isActive) {
                pollOnce()
                delay(POLL_MS)
            }
        }
    }

    private suspend fun pollOnce() {
        if (!pageReady) return
        // An exception in one poll is dropped, and the loop tries again on the next tick.
        try {
            val ids = channelIds
            val values = RiusApi.getValues(session.username, ids)
            if (!values.success) return
            // When noteDispEpoch reports a change, the screen closes on the UI thread and no
            // values are applied.
            if (DispCache.noteDispEpoch(values.dispEpoch)) {
                runOnUiThread {
                    Toast.makeText(this, R.string.disp_structure_closed, Toast.LENGTH_SHORT).show()
                    finish()
                }
                return
            }
            if (ids.isNotEmpty()) {
                val map = linkedMapOf<Int, String>()
                val json = JSONObject()
                // Values are matched to IDs by index, and missing trailing entries become "": IDs
                // [5, 9] with channelValue ["1.2"] give {"5":"1.2","9":""}.
                for ((i, idCh) in ids.withIndex()) {
                    val v = values.channelValue.getOrElse(i) { "" }
                    json.put(idCh.toString(), v)
                    map[idCh] = v
                }
                DispCache.putChannelValues(map)
                binding.webView.evaluateJavascript(
                    "applyChannelValues($json, { instant: true });",
                    null,
                )
            }

            // Charts are refreshed even when the diagram has no channel IDs.
            if (hasCharts) {
                binding.webView.evaluateJavascript("refreshMobileCharts(false);", null)
            }
        } catch (_: Exception) {
        }
    }

    private fun showSetChannelDialog(indexChannel: Int, currentValue: String) {
        if (!allowControl) {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        // The channel name is looked up only in the device's groups; in the user and building
        // scopes device is null, so the hint string is used as the title.
        val name = device?.group
            ?.asSequence()
            ?.flatMap { it.channels }
            ?.firstOrNull { it.indexChannel == indexChannel }
            ?.name
            ?.ifBlank { getString(R.string.hint_channel_value) }
            ?: getString(R.string.hint_channel_value)

        val input = EditText(this).apply {
            setText(currentValue)
            setSelection(text.length)
            hint = getString(R.string.hint_channel_value)
        }
        AlertDialog.Builder(this)
            .setTitle(name)
            .setView(input)
            .setPositiveButton(R.string.action_write) { _, _ ->
                val value = input.text?.toString()?.trim()?.replace(',', '.').orEmpty()
                // A comma is replaced by a dot earlier in this listener, so "1,5" is written as
                // "1.5"; empty input closes the dialog without writing.
                if (value.isEmpty()) return@setPositiveButton
                writeChannel(indexChannel, value)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The permission is checked again because the bridge's setChannel calls this directly, without
     * the dialog.
     */
    private fun writeChannel(indexChannel: Int, value: String) {
        if (!allowControl) {
            Toast.makeText(this, R.string.write_denied, Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            try {
                RiusApi.setChannel(session.username, indexChannel, value)
                // The written value is cached, then polled at once so the page updates without
                // waiting up to two seconds.
                DispCache.putChannelValues(mapOf(indexChannel to value))
                Toast.makeText(this@DiagramActivity, R.string.write_ok, Toast.LENGTH_SHORT).show()
                pollOnce()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@DiagramActivity, getString(R.string.write_error, e.message ?: ""), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Registered as AndroidBridge; its methods are called off the main thread, so each one hops to
     * the UI thread before touching views or dialogs.
     */
    inner class ArcBridge {
        @JavascriptInterface
        fun fetchArc(requestJson: String, callbackId: String) {
            // The quoted callbackId lets the page match the reply; on failure a JSON object with
            // success false and the error message is sent instead.
            lifecycleScope.launch {
                val cb = JSONObject.quote(callbackId)
                val result = try {
                    // The string returned by postArc is inserted as raw script text, so it has to
                    // be a valid JavaScript expression.
                    RiusApi.postArc(requestJson)
                } catch (err: Exception) {
                    JSONObject()
                        .put("success", false)
                        .put("message", err.message ?: "arc error")
                        .toString()
                }
                runOnUiThread {
                    // Skips the reply if the view was never inflated.
                    if (!::binding.isInitialized) return@runOnUiThread
                    binding.webView.evaluateJavascript(
                        "window.__onArcResult($cb, $result);",
                        null,
                    )
                }
            }
        }

        @JavascriptInterface
        fun requestSetChannel(indexChannel: Int, currentValue: String) {
            runOnUiThread {
                showSetChannelDialog(indexChannel, currentValue)
            }
        }

        @JavascriptInterface
        fun setChannel(indexChannel: Int, value: String) {
            runOnUiThread {
                writeChannel(indexChannel, value.trim().replace(',', '.'))
            }
        }

        @JavascriptInterface
        fun openPopupDiagram(diagramId: Int) {
            runOnUiThread {
                openStackedPopupDiagram(diagramId)
            }
        }

        @JavascriptInterface
        fun openUserDiagram(diagramId: Int) {
            runOnUiThread {
                // In User scope the page switches in place; from any other scope a new user-scope
                // screen opens and the active user diagram ID is recorded first.
                if (scope == DiagramScope.User) {
                    switchToDiagram(diagramId)
                } else {
                    DispCache.activeUserDiagramId = diagramId
                    openUser(this@DiagramActivity, diagramId)
                }
            }
        }

        @JavascriptInterface
        fun openBuildingDiagram(buildingIndex: Int, diagramId: Int) {
            runOnUiThread {
                openBuilding(this@DiagramActivity, buildingIndex, diagramId)
            }
        }

        @JavascriptInterface
        fun openDeviceHub(deviceId: Int) {
            runOnUiThread {
                // Looks the device up by its id alone, across the cache, and opens its detail
                // screen, passing true as the third argument of DeviceDetailActivity.open.
                val ref = DispCache.findDeviceById(deviceId)
                if (ref == null) {
                    Toast.makeText(
                        this@DiagramActivity,
                        R.string.device_not_found,
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@runOnUiThread
                }
                DeviceDetailActivity.open(this@DiagramActivity, ref.device, true)
            }
        }
    }
}
