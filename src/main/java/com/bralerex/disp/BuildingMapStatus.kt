/*
 * Interprets raw channel values keyed by channel index to decide building health, list the
 * channels to fetch, and produce a device reply caption. A negative channel index means the device
 * has no such channel, and that check is skipped. The object is a single shared instance holding
 * lastSettledReplyBySt. Because of this, deviceReplyCaption can return different captions for the
 * same input depending on earlier calls.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebBuilding
import com.bralerex.disp.api.WebDevice

object BuildingMapStatus {
    /** Последний установившийся статус ответа по каналу. */
    private val lastSettledReplyBySt = mutableMapOf<Int, String>()
    /**
     * Only "1" after trimming counts as connected; null or any other value does not.
     */
    fun isConnectOk(raw: String?): Boolean = raw?.trim() == "1"

    /** Значения iIndexSt 1, 2 и 3 считаются ответом прибора. */
    fun isDeviceResponding(raw: String?): Boolean =
        when (raw?.trim()) {
            "1", "2", "3" -> true
            else -> false
        }

    /** Здоровье объекта = здоровье всех приборов (на основе iIndexConnectSt / iIndexSt). */
    fun health(building: WebBuilding, values: Map<Int, String>): BuildingMapHealth {
        // Returns Red at the first device whose configured connect or status channel fails its
        // check.
        var anyDevice = false
        for (connect in building.connect) {
            for (device in connect.device) {
                anyDevice = true
                if (device.iIndexConnectSt >= 0 && !isConnectOk(values[device.iIndexConnectSt])) {
                    return BuildingMapHealth.Red
                }
                if (device.iIndexSt >= 0 && !isDeviceResponding(values[device.iIndexSt])) {
                    return BuildingMapHealth.Red
                }
            }
        }
        return if (anyDevice) BuildingMapHealth.Green else BuildingMapHealth.Green
    }

    fun statusChannelIds(buildings: List<WebBuilding>): List<Int> {
        // The linked set removes duplicate channel indexes while keeping first-seen order.
        val ids = linkedSetOf<Int>()
        for (building in buildings) {
            for (connect in building.connect) {
                for (device in connect.device) {
                    if (device.iIndexSt >= 0) ids.add(device.iIndexSt)
                    if (device.iIndexConnectSt >= 0) ids.add(device.iIndexConnectSt)
                }
            }
        }
        return ids.toList()
    }

    /**
     * Returns an empty string both when no channel is configured and when the map has no value for
     * it.
     */
    fun deviceStatusValue(device: WebDevice, values: Map<Int, String>): String =
        if (device.iIndexSt >= 0) values[device.iIndexSt].orEmpty() else ""

    fun deviceConnectValue(device: WebDevice, values: Map<Int, String>): String =
        if (device.iIndexConnectSt >= 0) values[device.iIndexConnectSt].orEmpty() else ""

    /** Подпись состояния ответа прибора по iIndexConnectSt / iIndexSt. */
    fun deviceReplyCaption(device: WebDevice, values: Map<Int, String>): String {
        // The connect check comes first, so a missing or non-"1" connect value gives the
        // no-connection caption even if the status value is "1". A device with no connect channel
        // reads "", and so always gets that caption.
        val connectOk = isConnectOk(deviceConnectValue(device, values))
        if (!connectOk) return "Нет связи"
        val st = device.iIndexSt
        val v = deviceStatusValue(device, values).trim()
        // Only these values replace the remembered caption for the channel.
        when (v) {
            "1" -> return "Отвечает".also { if (st >= 0) lastSettledReplyBySt[st] = it }
            "", "0" -> return "Нет ответа".also { if (st >= 0) lastSettledReplyBySt[st] = it }
        }
        // Other values, such as "2", reuse the last settled caption for the channel. So "1"
        // followed by "2" still yields the responding caption. With no history, the result is the
        // no-reply caption.
        if (st >= 0) {
            lastSettledReplyBySt[st]?.let { return it }
        }
        return "Нет ответа"
    }
}
