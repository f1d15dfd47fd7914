/*
 * Holds the latest dispatching payload (buildings, user diagrams, a hide-device-list switch)
 * together with a cache of live channel values keyed by channel index. The cache, the structure
 * epoch and the reload-pending flag are all read and written under the cache map's lock. A new
 * epoch empties the cache and raises the reload flag, which one caller can then consume.
 * setPayload replaces the structure, drops a stale active-panel id and fills the cache from the
 * payload's channel values without overwriting existing entries. The remaining methods resolve
 * which diagrams the main window shows, export channel and device metadata as JSON, and look up
 * devices by walking buildings, connections and devices in order.
 */
package com.bralerex.disp

import com.bralerex.disp.api.DeviceRef
import com.bralerex.disp.api.WebBuilding
import com.bralerex.disp.api.WebDiagramInfo
import com.bralerex.disp.api.WebDispPayload
import org.json.JSONArray
import org.json.JSONObject

/** Кэш данных диспетчеризации и значений каналов. */
object DispCache {

    /**
     * These four are written only by setPayload, which assigns each of them in turn.
     */
    @Volatile var buildings: List<WebBuilding>     = emptyList(); private set
    @Volatile var userDiagrams: List<WebDiagramInfo> = emptyList(); private set
    @Volatile var userDiagramsJson: String          = "[]"; private set
    @Volatile var hideDeviceList: Boolean  = false; private set

    /** Пользовательская панель, открытая в главном окне. */
    @Volatile var activeUserDiagramId: Int? = null

    /** Панель «Main» уже была открыта автоматически. */
    @Volatile var mainUserDiagramAutoOpened: Boolean = false

    // Кэш значений каналов в памяти.
    private val channelValueCache = LinkedHashMap<Int, String>()

    /**
     * -1 means no epoch has been seen yet. The value is read and written only under the
     * channelValueCache lock.
     */
    @Volatile private var lastDispEpoch: Long = -1L

    /**
     * Raised by noteDispEpoch when the epoch changes, and lowered by
     * consumeStructureReloadPending, clearStructureReloadPending or clearSessionUi.
     */
    @Volatile private var structureReloadPending: Boolean = false

    fun setPayload(payload: WebDispPayload) {
        buildings        = payload.buildings
        userDiagrams     = payload.userDiagrams
        userDiagramsJson = payload.userDiagramsJson
        hideDeviceList   = payload.hideDeviceList
        val keepId = activeUserDiagramId
        // The active panel id is dropped if the new payload no longer contains it, so
        // resolveUserDiagramsForMain falls back to the main diagrams.
        if (keepId != null && userDiagrams.none { it.id == keepId }) {
            activeUserDiagramId = null
        }
        // The auto-open flag is reset only when no non-popup main diagram remains, so a main panel
        // that reappears later is opened again.
        if (userDiagrams.none { !it.isPopup && (it.isMain || it.isMainPhone || it.isMainPc) })
            mainUserDiagramAutoOpened = false
        // This runs after buildings is replaced, so seeding reads the new payload.
        seedChannelValuesFromBuildings()
    }

    fun clearSessionUi() {
        activeUserDiagramId = null
        mainUserDiagramAutoOpened = false
        synchronized(channelValueCache) {
            lastDispEpoch = -1L
            structureReloadPending = false
            channelValueCache.clear()
        }
    }

    /**
     * При смене эпохи структуры: сброс кэша каналов, флаг структуры.
     * @return true если пришла новая эпоха.
     */
    fun noteDispEpoch(serverEpoch: Long): Boolean {
        // Negative epochs are ignored. Example: first call with 5 stores it and returns false, 5
        // again returns false, then 6 empties the cache, raises the reload flag and returns true.
        if (serverEpoch < 0) return false
        synchronized(channelValueCache) {
            if (lastDispEpoch < 0) {
                lastDispEpoch = serverEpoch
                return false
            }
            if (serverEpoch == lastDispEpoch) return false
            lastDispEpoch = serverEpoch
            channelValueCache.clear()
            structureReloadPending = true
            return true
        }
    }

    /**
     * Test and clear happen under one lock, so for each raised flag only one caller sees true.
     */
    fun consumeStructureReloadPending(): Boolean = synchronized(channelValueCache) {
        if (!structureReloadPending) return false
        structureReloadPending = false
        true
    }

    fun isStructureReloadPending(): Boolean =
        synchronized(channelValueCache) { structureReloadPending }

    /** Сброс флага перезагрузки структуры. */
    fun clearStructureReloadPending() = synchronized(channelValueCache) {
        structureReloadPending = false
    }

    /**
     * Entries with negative ids are skipped, and newer values overwrite older ones for the same
     * id.
     */
    fun putChannelValues(values: Map<Int, String>) {
        if (values.isEmpty()) return
        synchronized(channelValueCache) {
            values.forEach { (id, value) ->
                if (id >= 0) channelValueCache[id] = value
            }
        }
    }

    fun cachedChannelValues(ids: Collection<Int>): Map<Int, String> {
        if (ids.isEmpty()) return emptyMap()
        synchronized(channelValueCache) {
            // Ids that have no cached value are left out of the result rather than mapped to a
            // placeholder.
            return ids.mapNotNull { id -> channelValueCache[id]?.let { id to it } }.toMap()
        }
    }

    /** JSON {id:value} из кэша значений каналов. */
    fun cachedChannelValuesJson(ids: Collection<Int>): String {
        // Blank values are dropped and keys are written as strings, for example {"12":"3.5"}.
        val data = cachedChannelValues(ids)
        val obj = JSONObject()
        data.forEach { (id, value) ->
            if (value.isNotBlank()) obj.put(id.toString(), value)
        }
        return obj.toString()
    }

    /**
     * Payload values only fill gaps, so a value already stored through putChannelValues is kept.
     * When a channel index repeats, the first non-blank value found in walk order wins.
     */
    private fun seedChannelValuesFromBuildings() {
        synchronized(channelValueCache) {
            buildings.forEach { b ->
                b.connect.forEach { c ->
                    c.device.forEach { d ->
                        d.group.forEach { g ->
                            g.channels.forEach { ch ->
                                if (ch.indexChannel >= 0 &&
                                    !channelValueCache.containsKey(ch.indexChannel) &&
                                    ch.value.isNotBlank()
                                ) {
                                    channelValueCache[ch.indexChannel] = ch.value
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Пользовательские диаграммы для главного окна: активная панель либо диаграммы Main. */
    fun resolveUserDiagramsForMain(): List<WebDiagramInfo> {
        // The active panel is returned on its own only while it still exists and is visible on the
        // phone client. Otherwise the main-window rule applies.
        activeUserDiagramId?.let { id ->
            userDiagrams.firstOrNull { it.id == id }
                ?.takeIf { DiagramDisplay.isVisibleOnClient(it.displayOn) }
                ?.let { return listOf(it) }
        }
        return diagramsForMainWindow(userDiagrams)
    }

    fun diagramsForMainWindow(diagrams: List<WebDiagramInfo>): List<WebDiagramInfo> {
        val eligible = diagrams.filter { !it.isPopup && DiagramDisplay.isVisibleOnClient(it.displayOn) }
        val mains = eligible.filter { it.isMain || it.isMainPhone || it.isMainPc }
        // Example: with eligible [A, B(isMainPc)] the result is [B]. If none is flagged as main,
        // all of [A, B] are returned.
        return if (mains.isNotEmpty()) mains else eligible
    }

    /** JSON диаграмм с полями изнутри userDiagramsJson для отображения. */
    fun resolveUserDiagramJsonForMain(): List<JSONObject> {
        val mains = resolveUserDiagramsForMain()
        if (mains.isEmpty()) return emptyList()
        val byId = LinkedHashMap<Int, JSONObject>()
        // The stored JSON is parsed again on each call, and unparsable text yields an empty list.
        val arr = try { JSONArray(userDiagramsJson) } catch (_: Exception) { return emptyList() }
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = when {
                o.has("id") -> o.optInt("id")
                o.has("Id") -> o.optInt("Id")
                else -> -1
            }
            // Objects without an id are skipped, and a later object with the same id replaces the
            // earlier one.
            if (id >= 0) byId[id] = o
        }
        // Output keeps the order of the resolved diagrams, omits any with no matching JSON object,
        // and applies the phone variant.
        return mains.mapNotNull { info -> byId[info.id]?.let { DiagramDisplay.resolveForClient(it) } }
    }

    /**
     * This and embedDeviceDiagramsOnMain both return the inverse of hideDeviceList.
     */
    fun showDeviceList(): Boolean = !hideDeviceList

    fun embedDeviceDiagramsOnMain(): Boolean = !hideDeviceList

    /** Метаданные всех каналов (без повторов) в JSON. */
    fun allChannelMetaJson(): String {
        val arr = JSONArray()
        val seen = HashSet<Int>()
        buildings.forEach { b ->
            b.connect.forEach { c ->
                c.device.forEach { d ->
                    d.group.forEach { g ->
                        g.channels.forEach { ch ->
                            if (ch.indexChannel < 0 || !seen.add(ch.indexChannel)) return@forEach
                            arr.put(
                                JSONObject()
                                    .put("indexChannel", ch.indexChannel)
                                    .put("decimalPlaced", ch.decimalPlaced)
                                    .put("name", ch.name)
                                    .put("shortName", ch.shortName)
                                    .put("arc", ch.arc),
                            )
                        }
                    }
                }
            }
        }
        return arr.toString()
    }

    /**
     * Returns the first match in building, connection and device order, paired with its building's
     * name and control.
     */
    fun findDevice(indexBuilding: Int, indexConnect: Int, indexDevice: Int): DeviceRef? {
        for (b in buildings) {
            for (c in b.connect) {
                for (d in c.device) {
                    if (d.indexBuilding == indexBuilding && d.indexConnect == indexConnect &&
                        d.indexDevice == indexDevice
                    ) {
                        return DeviceRef(b.name, b.control, d)
                    }
                }
            }
        }
        return null
    }

    /** Поиск устройства только по deviceId (без индексов здания/связи). */
    fun findDeviceById(deviceId: Int): DeviceRef? {
        for (b in buildings) {
            for (c in b.connect) {
                for (d in c.device) {
                    if (d.id == deviceId) return DeviceRef(b.name, b.control, d)
                }
            }
        }
        return null
    }

    fun findDeviceById(deviceId: Int, indexConnect: Int): DeviceRef? {
        for (b in buildings) {
            for (c in b.connect) {
                for (d in c.device) {
                    if (d.id == deviceId && d.indexConnect == indexConnect) {
                        return DeviceRef(b.name, b.control, d)
                    }
                }
            }
        }
        // If no device matches both id and connection, the result falls back to the first device
        // with that id.
        return findDeviceById(deviceId)
    }

    /**
     * An indexBuilding match is tried first. Only when none matches is the argument used as a list
     * position, and an out-of-range position gives null.
     */
    fun findBuilding(indexBuilding: Int): WebBuilding? =
        buildings.firstOrNull { it.indexBuilding == indexBuilding }
            ?: buildings.getOrNull(indexBuilding)

    /** Имена и индексы устройств по их id в JSON. */
    fun deviceButtonInfoJson(): String {
        val obj = JSONObject()
        buildings.forEach { b ->
            b.connect.forEach { c ->
                c.device.forEach { d ->
                    if (d.id > 0) {
                        obj.put(
                            d.id.toString(),
                            JSONObject()
                                .put("name", d.name)
                                .put("iIndexSt", d.iIndexSt)
                                .put("iIndexConnectSt", d.iIndexConnectSt)
                        )
                    }
                }
            }
        }
        return obj.toString()
    }

}
