/*
 * Feeds a RecyclerView with a mixed list of building headers, device rows, building-diagram rows
 * and inline diagram pages, each shown in a WebView. submit replaces the whole list and forces
 * every live diagram page to reload on its next bind; updateStatuses and applyInlineDiagramValues
 * then push fresh channel values into the rows and pages already on screen. The adapter keeps its
 * own registry of bound diagram holders so that value pushes reach only holders that are still
 * attached. Each page calls back through an AndroidBridge object on a non-main thread. The bridge
 * posts to the main thread before calling the adapter's constructor callbacks, except the arc
 * fetch callbacks, which it calls directly.
 */
package com.bralerex.disp

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralerex.disp.api.WebDevice
import com.bralerex.disp.databinding.ItemBuildingHeaderBinding
import com.bralerex.disp.databinding.ItemDeviceBinding
import com.bralerex.disp.databinding.ItemDeviceDiagramsBinding
import com.bralerex.disp.databinding.ItemGroupRowBinding

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every callback has a no-op default; the two arc-fetch defaults answer the page at once with
 * {"success":false}, so a page awaiting an arc result still receives a reply when no handler is
 * supplied.
 */
class DeviceListAdapter(
    private val onDeviceClick: (DeviceListItem.Device) -> Unit = {},
    private val onBuildingDiagramClick: (DeviceListItem.BuildingDiagram) -> Unit = {},
    private val onDeviceDiagramSetChannel: (WebDevice, indexChannel: Int, value: String) -> Unit =
        { _, _, _ -> },
    private val onDeviceDiagramRequestSetChannel: (WebDevice, indexChannel: Int, currentValue: String) -> Unit =
        { _, _, _ -> },
    private val onDeviceDiagramOpenPopup: (WebDevice, diagramId: Int) -> Unit = { _, _ -> },
    private val onDeviceDiagramFetchArc: (
        WebDevice,
        requestJson: String,
        callbackId: String,
        callback: (String) -> Unit,
    ) -> Unit = { _, _, _, callback -> callback("""{"success":false}""") },
    private val onUserDiagramSetChannel: (indexChannel: Int, value: String) -> Unit = { _, _ -> },
    private val onUserDiagramRequestSetChannel: (indexChannel: Int, currentValue: String) -> Unit =
        { _, _ -> },
    private val onUserDiagramOpenPopup: (diagramId: Int) -> Unit = {},
    private val onUserDiagramOpenUser: (diagramId: Int) -> Unit = {},
    private val onUserDiagramOpenBuilding: (buildingIndex: Int, diagramId: Int) -> Unit =
        { _, _ -> },
    private val onUserDiagramOpenDevice: (deviceId: Int) -> Unit = {},
    private val onUserDiagramFetchArc: (
        requestJson: String,
        callbackId: String,
        callback: (String) -> Unit,
    ) -> Unit = { _, _, callback ->
        callback("""{"success":false}""")
    },
    val onInlineDiagramReady: () -> Unit = {},
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // View type codes returned by getItemViewType and matched in onCreateViewHolder; each maps to
    // exactly one DeviceListItem subtype.
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_DEVICE = 1
        private const val TYPE_DIAGRAM = 2
        private const val TYPE_DEVICE_DIAGRAMS = 3
        private const val TYPE_USER_DIAGRAMS = 4
    }

    // Backing list owned by the adapter; it is replaced only through submit, and updateStatuses
    // mutates the Device entries in place.
    private val items = mutableListOf<DeviceListItem>()
    // Device-diagram holders currently bound, keyed by device id, so value pushes and chart
    // refreshes reach only live pages; entries are added in onBindViewHolder and dropped in
    // onViewRecycled.
    private val diagramHolders = mutableMapOf<Int, DeviceDiagramsVH>()
    // Only one user-diagram holder is tracked; whichever was bound last wins.
    private var userDiagramHolder: UserDiagramsVH? = null

    // Volatile because the bridge reads it on the WebView's JavaScript thread while it is set
    // elsewhere; while true, height reports and scroll-anchor restores are ignored.
    @Volatile
    var freezeDiagramLayout = false

    // Holders are invalidated before notifyDataSetChanged so that the rebind cannot take the
    // keep-the-page shortcut, and each page reloads even if its device and JSON are unchanged.
    fun submit(list: List<DeviceListItem>) {
        items.clear()
        items.addAll(list)
        userDiagramHolder?.invalidateForReload()
        for (vh in diagramHolders.values) {
            vh.invalidateForReload()
        }
        notifyDataSetChanged()
    }

    // Copies status values into Device items and notifies only the rows whose values changed, so
    // unchanged rows are not rebound.
    fun updateStatuses(valuesByChannel: Map<Int, String>) {
        for (i in items.indices) {
            val item = items[i]
            if (item is DeviceListItem.Device) {
                var itemChanged = false
                // Negative channel indexes mean the device has no such channel and are skipped; a
                // channel that is present but maps to null is stored as an empty string by
                // orEmpty.
                if (item.device.iIndexSt >= 0 && valuesByChannel.containsKey(item.device.iIndexSt)) {
                    val newValue = valuesByChannel[item.device.iIndexSt].orEmpty()
                    if (item.statusValue != newValue) {
                        item.statusValue = newValue
                        itemChanged = true
                    }
                }
                if (item.device.iIndexConnectSt >= 0 &&
                    valuesByChannel.containsKey(item.device.iIndexConnectSt)
                ) {
                    val newValue = valuesByChannel[item.device.iIndexConnectSt].orEmpty()
                    if (item.connectStatusValue != newValue) {
                        item.connectStatusValue = newValue
                        itemChanged = true
                    }
                }
                // One notify per row even when both the status and the connection status changed,
                // e.g. a status going from "0" to "1" and a connection status going from "" to
                // "1".
                if (itemChanged) notifyItemChanged(i)
            }
        }
    }

    // A linked set drops duplicates while keeping first-seen order; for devices with (iIndexSt,
    // iIndexConnectSt) of (5, 7) and (5, -1) the result is [5, 7].
    fun statusChannelIds(): List<Int> {
        val ids = linkedSetOf<Int>()
        items.filterIsInstance<DeviceListItem.Device>().forEach { item ->
            if (item.device.iIndexSt >= 0) ids.add(item.device.iIndexSt)
            if (item.device.iIndexConnectSt >= 0) ids.add(item.device.iIndexConnectSt)
        }
        return ids.toList()
    }

    // Collects the channel ids referenced by every inline diagram item in the list, deduplicated
    // and in first-seen order, using the same sources that the holders' bind methods load.
    fun inlineDiagramChannelIds(): List<Int> {
        val ids = linkedSetOf<Int>()
        items.forEach { item ->
            when (item) {
                is DeviceListItem.DeviceDiagrams -> {
                    ids.addAll(
                        DiagramChannels.collectIds(
                            DiagramChannels.mainDiagrams(item.device.diagramsJson),
                        ),
                    )
                }
                is DeviceListItem.UserDiagrams -> {
                    ids.addAll(
                        DiagramChannels.collectIds(DispCache.resolveUserDiagramJsonForMain()),
                    )
                }
                else -> Unit
            }
        }
        return ids.toList()
    }

    // Forwards values only to holders registered as bound; each holder filters them to its own
    // channels and skips the push if nothing new would be sent.
    fun applyInlineDiagramValues(valuesByChannel: Map<Int, String>) {
        userDiagramHolder?.applyValues(valuesByChannel)
        for (vh in diagramHolders.values) {
            vh.applyValues(valuesByChannel)
        }
    }

    // Holders whose page has not finished loading ignore the call.
    fun refreshInlineCharts() {
        userDiagramHolder?.refreshCharts()
        for (vh in diagramHolders.values) {
            vh.refreshCharts()
        }
    }

    // The when has no else branch, so adding a DeviceListItem subtype will not compile until it is
    // mapped here.
    override fun getItemViewType(position: Int): Int =
        when (items[position]) {
            is DeviceListItem.Header -> TYPE_HEADER
            is DeviceListItem.Device -> TYPE_DEVICE
            is DeviceListItem.BuildingDiagram -> TYPE_DIAGRAM
            is DeviceListItem.DeviceDiagrams -> TYPE_DEVICE_DIAGRAMS
            is DeviceListItem.UserDiagrams -> TYPE_USER_DIAGRAMS
        }

    override fun getItemCount(): Int = items.size

    // TYPE_DEVICE falls through to the else branch; user and device diagram rows share one layout
    // but use different holder classes.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER ->
                HeaderVH(ItemBuildingHeaderBinding.inflate(inflater, parent, false))
            TYPE_DIAGRAM ->
                DiagramVH(ItemGroupRowBinding.inflate(inflater, parent, false))
            TYPE_DEVICE_DIAGRAMS ->
                DeviceDiagramsVH(ItemDeviceDiagramsBinding.inflate(inflater, parent, false))
            TYPE_USER_DIAGRAMS ->
                UserDiagramsVH(ItemDeviceDiagramsBinding.inflate(inflater, parent, false))
            else ->
                DeviceVH(
                    ItemDeviceBinding.inflate(inflater, parent, false),
                    onDeviceClick,
                )
        }
    }

    // The casts depend on onCreateViewHolder having built the holder for the view type that
    // getItemViewType returned for this position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is DeviceListItem.Header -> (holder as HeaderVH).bind(item)
            is DeviceListItem.Device -> (holder as DeviceVH).bind(item)
            is DeviceListItem.BuildingDiagram -> (holder as DiagramVH).bindBuilding(item)
            is DeviceListItem.DeviceDiagrams -> {
                val vh = holder as DeviceDiagramsVH
                // Registers the holder under its device id; if another holder was registered
                // earlier for the same id, it is replaced here.
                diagramHolders[item.device.id] = vh
                vh.bind(item)
            }
            is DeviceListItem.UserDiagrams -> {
                val vh = holder as UserDiagramsVH
                userDiagramHolder = vh
                vh.bind(item)
            }
        }
    }

    // Drops a holder from the registry only if the registry still points at that same instance,
    // because a newer holder may already have been bound to that device id; recycle clears
    // pageReady so a later bind reloads the page.
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is DeviceDiagramsVH -> {
                val deviceId = holder.boundDeviceId
                if (deviceId != null && diagramHolders[deviceId] === holder) {
                    diagramHolders.remove(deviceId)
                }
                holder.recycle()
            }
            is UserDiagramsVH -> {
                if (userDiagramHolder === holder) {
                    userDiagramHolder = null
                }
                holder.recycle()
            }
        }
        super.onViewRecycled(holder)
    }

    class HeaderVH(private val binding: ItemBuildingHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: DeviceListItem.Header) {
            binding.textBuilding.text = item.title
        }
    }

    // Receives its click callback through the constructor, so unlike the diagram holders it does
    // not need to be an inner class.
    class DeviceVH(
        private val binding: ItemDeviceBinding,
        private val onDeviceClick: (DeviceListItem.Device) -> Unit,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: DeviceListItem.Device) {
            val device = item.device
            // A blank device name falls back to a label built from the device id.
            binding.textDeviceName.text =
                device.name.ifBlank { "Прибор #${device.id}" }
            DeviceStatusLed.apply(
                binding.statusLed,
                item.statusValue,
                item.connectStatusValue,
            )
            // The listener captures the item bound now and is replaced on every bind, so a click
            // always reports the row's current item.
            binding.root.setOnClickListener { onDeviceClick(item) }
        }
    }

    // Inner class so the click can reach the adapter's onBuildingDiagramClick.
    inner class DiagramVH(private val binding: ItemGroupRowBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bindBuilding(item: DeviceListItem.BuildingDiagram) {
            binding.textGroupName.text =
                item.diagram.name.ifBlank { "Диаграмма" }
            binding.textGroupMeta.text =
                binding.root.context.getString(R.string.diagram_open_hint)
            binding.root.setOnClickListener { onBuildingDiagramClick(item) }
        }
    }

    // Hosts the main diagrams of one device in a WebView. bind loads the page, onPageFinished
    // injects the diagrams, and only after that do applyValues and refreshCharts take effect.
    inner class DeviceDiagramsVH(val binding: ItemDeviceDiagramsBinding) :
        RecyclerView.ViewHolder(binding.root) {
        /**
         * Read by the adapter in onViewRecycled to find this holder's registry entry.
         */
        var boundDeviceId: Int? = null
            private set
        /**
         * True only between onPageFinished for the current device and the next invalidate, recycle
         * or rebind; it gates every script call into the page.
         */
        var pageReady: Boolean = false
        private var boundItem: DeviceListItem.DeviceDiagrams? = null
        private var bridgeAttached = false
        private var boundDiagramsJson: String = ""
        private var channelIds: List<Int> = emptyList()
        /**
         * JSON of the last pushed values, used to skip identical pushes; cleared whenever the page
         * reloads.
         */
        private var lastAppliedValuesJson: String = ""

        /**
         * Clearing pageReady and boundDiagramsJson defeats the keep-the-page shortcut in bind, so
         * the next bind reloads.
         */
        fun invalidateForReload() {
            pageReady = false
            boundDiagramsJson = ""
            lastAppliedValuesJson = ""
        }

        /**
         * An empty diagram list hides the row but still records the item and JSON, so bridge calls
         * have an item to report and a later bind can tell whether the data changed.
         */
        fun bind(item: DeviceListItem.DeviceDiagrams) {
            val diagrams = DiagramChannels.mainDiagrams(item.device.diagramsJson)
            if (diagrams.isEmpty()) {
                binding.root.visibility = View.GONE
                boundDeviceId = item.device.id
                boundItem = item
                boundDiagramsJson = item.device.diagramsJson
                return
            }
            binding.root.visibility = View.VISIBLE

            // Same device and diagrams already loaded: keep the page as is.
            if (boundDeviceId == item.device.id && pageReady &&
                boundDiagramsJson == item.device.diagramsJson
            ) {
                boundItem = item
                return
            }

            // Cached state is reset before loading so that no values are pushed into the
            // half-loaded page.
            boundDeviceId = item.device.id
            boundItem = item
            boundDiagramsJson = item.device.diagramsJson
            pageReady = false
            lastAppliedValuesJson = ""
            // Channel ids are fixed per load; applyValues sends only these.
            channelIds = DiagramChannels.collectIds(diagrams)
            binding.diagramsProgress.visibility = View.VISIBLE

            val webView = binding.diagramsWebView
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.loadWithOverviewMode = false
            webView.isFocusable = false
            webView.isFocusableInTouchMode = false
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            WebViewZoomHelper.enablePinchZoom(webView)
            WebViewZoomHelper.installContentScrollLock(webView)
            // The JavaScript interface and chrome client are installed once per WebView; they are
            // added before loadUrl because an injected interface becomes visible to the page only
            // on the following page load.
            if (!bridgeAttached) {
                webView.addJavascriptInterface(Bridge(), "AndroidBridge")
                webView.webChromeClient = WebChromeClient()
                bridgeAttached = true
            }

            val diagramsArray = JSONArray()
            diagrams.forEach { diagramsArray.put(it) }

            // Meta, username, control flag and cached initial values are computed now and captured
            // by onPageFinished, so the page is drawn with the data known at bind time.
            val channelMetaJson = DiagramChannels.channelMetaJson(item.device.group)
            // The username is quoted as a JSON string literal so that it can be placed directly
            // into the script below.
            val currentUsernameJson = JSONObject.quote(item.username)
            val allowControlJson = if (item.allowControl) "true" else "false"
            // The initial values are taken from cached channel values for these ids, so the
            // diagrams can show values before the first applyValues push.
            val initialValuesJson = DispCache.cachedChannelValuesJson(channelIds)

            // A fresh client is installed on each full bind, so the callback's captured item is
            // always the one being loaded.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Ignore pages finished for a previously bound device.
                    if (boundDeviceId != item.device.id) return
                    // The page counts as ready before showDiagrams runs; if showDiagrams throws,
                    // the script reports the error in the page's empty element.
                    pageReady = true
                    binding.diagramsProgress.visibility = View.GONE
                    webView.evaluateJavascript(
                        """
                        (function(){
                          try {
                            showDiagrams($diagramsArray, $channelMetaJson, $allowControlJson, $currentUsernameJson, {
                              naturalSize: true,
                              initialValues: $initialValuesJson
                            });
                          } catch (e) {
                            document.getElementById('empty').style.display='block';
                            document.getElementById('empty').textContent='Ошибка: '+(e && e.message ? e.message : e);
                          }
                        })();
                    """.trimIndent(),
                        null,
                    )
                    // Posted so that the ready callback runs after the current main-thread work,
                    // once the script call has been issued.
                    binding.root.post { onInlineDiagramReady() }
                }
            }
            // Loading the asset page starts the sequence that ends in onPageFinished.
            webView.loadUrl("file:///android_asset/diagram/diagram.html")
        }

        /**
         * Builds a JSON object of only this page's channels; e.g. with channelIds [3, 8] and input
         * {3:"1", 9:"2"}, it sends {"3":"1"} and returns early if no channel matched.
         */
        fun applyValues(valuesByChannel: Map<Int, String>) {
            if (!pageReady || channelIds.isEmpty()) return
            val values = JSONObject()
            var hasValue = false
            channelIds.forEach { id ->
                if (valuesByChannel.containsKey(id)) {
                    // A channel present in the map with a null value is still put into the object.
                    values.put(id.toString(), valuesByChannel[id])
                    hasValue = true
                }
            }
            if (!hasValue) return
            val valuesJson = values.toString()
            // Skips the script call when the filtered values match the last push, which keeps
            // repeated identical polls from reaching the page.
            if (valuesJson == lastAppliedValuesJson) return
            lastAppliedValuesJson = valuesJson
            binding.diagramsWebView.evaluateJavascript(
                "applyChannelValues($valuesJson, { instant: true });",
                null,
            )
        }

        /**
         * Has no effect until the page is ready, because the chart function is defined by the
         * loaded page.
         */
        fun refreshCharts() {
            if (!pageReady) return
            binding.diagramsWebView.evaluateJavascript("refreshMobileCharts(false);", null)
        }

        /**
         * Leaves the loaded page and the registered bridge as they are; it only forces the next
         * bind to reload.
         */
        fun recycle() {
            pageReady = false
        }

        // Resizes the WebView to the page height and keeps the list's scroll anchor in place.
        private fun applyHeight(cssPx: Int) {
            // Reports arriving while the layout is frozen are dropped, not queued, so the height
            // is corrected only by a later report.
            if (freezeDiagramLayout) return
            if (cssPx <= 0) return
            val density = binding.root.resources.displayMetrics.density
            // The page reports CSS pixels; e.g. 300 at a density of 2.75 gives 825 physical
            // pixels, and the result is kept at least 1.
            val h = (cssPx * density).toInt().coerceAtLeast(1)
            val webView = binding.diagramsWebView
            // When the height is unchanged the layout is left alone and only the scroll is reset,
            // which avoids a relayout loop on repeated identical reports.
            if (webView.layoutParams.height == h) {
                WebViewZoomHelper.resetScrollIfNotZoomed(webView)
                return
            }

            // The first visible row and its top offset are recorded before resizing, so the same
            // row can be put back at the same spot if the resize shifts the list.
            val recycler = findParentRecycler(binding.root)
            val lm = recycler?.layoutManager as? LinearLayoutManager
            val firstVisible = lm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
            var topOffset = 0
            if (firstVisible != RecyclerView.NO_POSITION && lm != null) {
                lm.findViewByPosition(firstVisible)?.let { topOffset = it.top }
            }

            val lp = webView.layoutParams
            lp.height = h
            webView.layoutParams = lp
            WebViewZoomHelper.resetScrollIfNotZoomed(webView)

            // The restore is posted so it runs after the layout pass caused by the new height; it
            // is skipped if the layout was frozen in the meantime.
            if (recycler != null && lm != null && firstVisible != RecyclerView.NO_POSITION) {
                recycler.post {
                    if (freezeDiagramLayout) return@post
                    lm.scrollToPositionWithOffset(firstVisible, topOffset)
                }
            }
        }

        /**
         * Walks up the parent chain; returns null when the row is detached, in which case the
         * resize happens without an anchor restore.
         */
        private fun findParentRecycler(start: View): RecyclerView? {
            var p: ViewParent? = start.parent
            while (p != null) {
                if (p is RecyclerView) return p
                p = p.parent
            }
            return null
        }

        /**
         * Exposed to the page as AndroidBridge. Its methods are called on a WebView background
         * thread, which is why most of them post to the main thread before touching views or
         * callbacks.
         */
        inner class Bridge {
            @JavascriptInterface
            fun onContentHeight(cssPx: Int) {
                // The frozen check runs both here and again in applyHeight, so a report that was
                // already posted is still dropped if the layout freezes before it runs.
                if (freezeDiagramLayout) return
                binding.root.post { applyHeight(cssPx) }
            }

            @JavascriptInterface
            fun setChannel(indexChannel: Int, value: String) {
                // Calls that arrive before any bind have no item and are ignored; the device is
                // read from the current boundItem, not from the item that loaded the page.
                val item = boundItem ?: return
                val device = item.device
                // Trims the input and turns a decimal comma into a dot, so " 12,5 " is passed on
                // as "12.5".
                val sanitized = value.trim().replace(',', '.')
                binding.root.post {
                    onDeviceDiagramSetChannel(device, indexChannel, sanitized)
                }
            }

            @JavascriptInterface
            fun requestSetChannel(indexChannel: Int, currentValue: String) {
                val item = boundItem ?: return
                val device = item.device
                binding.root.post {
                    onDeviceDiagramRequestSetChannel(device, indexChannel, currentValue)
                }
            }

            @JavascriptInterface
            fun fetchArc(requestJson: String, callbackId: String) {
                val item = boundItem ?: return
                val device = item.device
                // The fetch callback runs on the bridge thread; its reply is posted to the
                // WebView, and the callback id is quoted so the page can match the reply to its
                // request.
                onDeviceDiagramFetchArc(device, requestJson, callbackId) { responseJson ->
                    val webView = binding.diagramsWebView
                    webView.post {
                        val idJson = JSONObject.quote(callbackId)
                        webView.evaluateJavascript(
                            "window.__onArcResult($idJson, $responseJson);",
                            null,
                        )
                    }
                }
            }

            @JavascriptInterface
            fun openPopupDiagram(diagramId: Int) {
                val item = boundItem ?: return
                val device = item.device
                binding.root.post {
                    onDeviceDiagramOpenPopup(device, diagramId)
                }
            }
        }
    }

    // Works like the device holder, but loads the user's diagram set, and its bridge also exposes
    // navigation calls to user diagrams, building diagrams and devices.
    inner class UserDiagramsVH(val binding: ItemDeviceDiagramsBinding) :
        RecyclerView.ViewHolder(binding.root) {
        var pageReady: Boolean = false
        private var boundItem: DeviceListItem.UserDiagrams? = null
        /**
         * The diagram ids of the bound item; along with the username and the user-diagram JSON,
         * these decide whether a rebind can keep the loaded page.
         */
        private var boundIds: List<Int> = emptyList()
        private var bridgeAttached = false
        private var boundUserDiagramsJson: String = ""
        private var channelIds: List<Int> = emptyList()
        private var lastAppliedValuesJson: String = ""

        fun invalidateForReload() {
            pageReady = false
            boundUserDiagramsJson = ""
            lastAppliedValuesJson = ""
        }

        /**
         * Diagrams and the raw user-diagram JSON are read from DispCache at bind time, not from
         * the item; only the ids, username and control flag come from the item.
         */
        fun bind(item: DeviceListItem.UserDiagrams) {
            val diagrams = DispCache.resolveUserDiagramJsonForMain()
            val userDiagramsJson = DispCache.userDiagramsJson
            // An empty set hides the row but records the bound state, as in the device holder.
            if (diagrams.isEmpty()) {
                binding.root.visibility = View.GONE
                boundIds = item.diagramIds
                boundItem = item
                boundUserDiagramsJson = userDiagramsJson
                return
            }
            binding.root.visibility = View.VISIBLE

            // Same diagrams, user and data already loaded: keep the page as is.
            if (boundIds == item.diagramIds && pageReady &&
                boundItem?.username == item.username &&
                boundUserDiagramsJson == userDiagramsJson
            ) {
                boundItem = item
                return
            }

            boundIds = item.diagramIds
            boundItem = item
            boundUserDiagramsJson = userDiagramsJson
            pageReady = false
            lastAppliedValuesJson = ""
            channelIds = DiagramChannels.collectIds(diagrams)
            binding.diagramsProgress.visibility = View.VISIBLE

            val webView = binding.diagramsWebView
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.loadWithOverviewMode = false
            webView.isFocusable = false
            webView.isFocusableInTouchMode = false
            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            WebViewZoomHelper.enablePinchZoom(webView)
            WebViewZoomHelper.installContentScrollLock(webView)
            if (!bridgeAttached) {
                webView.addJavascriptInterface(Bridge(), "AndroidBridge")
                webView.webChromeClient = WebChromeClient()
                bridgeAttached = true
            }

            val diagramsArray = JSONArray()
            diagrams.forEach { diagramsArray.put(it) }

            // Channel meta comes from DispCache.allChannelMetaJson, not from a single device
            // group, because a user diagram set is not tied to one device.
            val channelMetaJson = DispCache.allChannelMetaJson()
            val currentUsernameJson = JSONObject.quote(item.username)
            val allowControlJson = if (item.allowControl) "true" else "false"
            // The id list is taken from DispCache.userDiagrams, not from item.diagramIds, and is
            // handed to the page as window.userDiagramIds.
            val userDiagramIdsArray = JSONArray()
            DispCache.userDiagrams.forEach { userDiagramIdsArray.put(it.id) }
            val deviceButtonInfoJson = DispCache.deviceButtonInfoJson()
            val initialValuesJson = DispCache.cachedChannelValuesJson(channelIds)

            // Before calling showDiagrams, the script sets the scope, user ids and device button
            // info as globals on window.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // Ignore pages finished for a previously bound diagram set.
                    if (boundIds != item.diagramIds) return
                    // The check above compares diagram-id lists, so a rebind to a different item
                    // with the same ids still lets this finish proceed.
                    pageReady = true
                    binding.diagramsProgress.visibility = View.GONE
                    webView.evaluateJavascript(
                        """
                        (function(){
                          try {
                            window.diagramScope = 'user';
                            window.userDiagramIds = $userDiagramIdsArray;
                            window.deviceButtonInfo = $deviceButtonInfoJson;
                            showDiagrams($diagramsArray, $channelMetaJson, $allowControlJson, $currentUsernameJson, {
                              naturalSize: true,
                              initialValues: $initialValuesJson
                            });
                          } catch (e) {
                            document.getElementById('empty').style.display='block';
                            document.getElementById('empty').textContent='Ошибка: '+(e && e.message ? e.message : e);
                          }
                        })();
                    """.trimIndent(),
                        null,
                    )
                    binding.root.post { onInlineDiagramReady() }
                }
            }
            webView.loadUrl("file:///android_asset/diagram/diagram.html")
        }

        /**
         * Uses the same filtering and dedupe rules as the device holder's applyValues.
         */
        fun applyValues(valuesByChannel: Map<Int, String>) {
            if (!pageReady || channelIds.isEmpty()) return
            val values = JSONObject()
            var hasValue = false
            channelIds.forEach { id ->
                if (valuesByChannel.containsKey(id)) {
                    values.put(id.toString(), valuesByChannel[id])
                    hasValue = true
                }
            }
            if (!hasValue) return
            val valuesJson = values.toString()
            if (valuesJson == lastAppliedValuesJson) return
            lastAppliedValuesJson = valuesJson
            binding.diagramsWebView.evaluateJavascript(
                "applyChannelValues($valuesJson, { instant: true });",
                null,
            )
        }

        /**
         * Has no effect until the page has finished loading.
         */
        fun refreshCharts() {
            if (!pageReady) return
            binding.diagramsWebView.evaluateJavascript("refreshMobileCharts(false);", null)
        }

        /**
         * As in the device holder, it only clears pageReady; the adapter also unregisters this
         * holder if it is the tracked one.
         */
        fun recycle() {
            pageReady = false
        }

        // Resizes the WebView to the page height and keeps the list's scroll anchor in place.
        private fun applyHeight(cssPx: Int) {
            // Uses the same sizing and anchor-restore steps as the device holder, e.g. 300 CSS px
            // at a density of 2 gives 600 px.
            if (freezeDiagramLayout) return
            if (cssPx <= 0) return
            val density = binding.root.resources.displayMetrics.density
            val h = (cssPx * density).toInt().coerceAtLeast(1)
            val webView = binding.diagramsWebView
            if (webView.layoutParams.height == h) {
                WebViewZoomHelper.resetScrollIfNotZoomed(webView)
                return
            }

            val recycler = findParentRecycler(binding.root)
            val lm = recycler?.layoutManager as? LinearLayoutManager
            val firstVisible = lm?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
            var topOffset = 0
            if (firstVisible != RecyclerView.NO_POSITION && lm != null) {
                lm.findViewByPosition(firstVisible)?.let { topOffset = it.top }
            }

            val lp = webView.layoutParams
            lp.height = h
            webView.layoutParams = lp
            WebViewZoomHelper.resetScrollIfNotZoomed(webView)

            if (recycler != null && lm != null && firstVisible != RecyclerView.NO_POSITION) {
                recycler.post {
                    if (freezeDiagramLayout) return@post
                    lm.scrollToPositionWithOffset(firstVisible, topOffset)
                }
            }
        }

        /**
         * Returns null when the row has no RecyclerView ancestor.
         */
        private fun findParentRecycler(start: View): RecyclerView? {
            var p: ViewParent? = start.parent
            while (p != null) {
                if (p is RecyclerView) return p
                p = p.parent
            }
            return null
        }

        /**
         * Unlike the device bridge, these calls do not need a bound item, so they are forwarded
         * even before any bind.
         */
        inner class Bridge {
            @JavascriptInterface
            fun onContentHeight(cssPx: Int) {
                if (freezeDiagramLayout) return
                binding.root.post { applyHeight(cssPx) }
            }

            @JavascriptInterface
            fun setChannel(indexChannel: Int, value: String) {
                // Uses the same normalization as the device bridge: "7,25" becomes "7.25".
                val sanitized = value.trim().replace(',', '.')
                binding.root.post { onUserDiagramSetChannel(indexChannel, sanitized) }
            }

            @JavascriptInterface
            fun requestSetChannel(indexChannel: Int, currentValue: String) {
                binding.root.post {
                    onUserDiagramRequestSetChannel(indexChannel, currentValue)
                }
            }

            @JavascriptInterface
            fun fetchArc(requestJson: String, callbackId: String) {
                // The callback may run on any thread; the reply is posted to the WebView before it
                // is evaluated.
                onUserDiagramFetchArc(requestJson, callbackId) { responseJson ->
                    val webView = binding.diagramsWebView
                    webView.post {
                        val idJson = JSONObject.quote(callbackId)
                        webView.evaluateJavascript(
                            "window.__onArcResult($idJson, $responseJson);",
                            null,
                        )
                    }
                }
            }

            @JavascriptInterface
            fun openPopupDiagram(diagramId: Int) {
                // Posted to the main thread before the adapter callback runs, like the other
                // navigation calls except openDeviceHub.
                binding.root.post { onUserDiagramOpenPopup(diagramId) }
            }

            @JavascriptInterface
            fun openUserDiagram(diagramId: Int) {
                binding.root.post { onUserDiagramOpenUser(diagramId) }
            }

            @JavascriptInterface
            fun openBuildingDiagram(buildingIndex: Int, diagramId: Int) {
                binding.root.post { onUserDiagramOpenBuilding(buildingIndex, diagramId) }
            }

            @JavascriptInterface
            fun openDeviceHub(deviceId: Int) {
                // postAtFrontOfQueue puts this callback ahead of main-thread messages that are
                // already pending, so opening a device runs before earlier queued work such as
                // pending height updates.
                Handler(Looper.getMainLooper()).postAtFrontOfQueue {
                    onUserDiagramOpenDevice(deviceId)
                }
            }
        }
    }
}
