/*
 * Models the rows of a device list as a closed set of variants: section headers, device rows, and
 * diagram entries tied to a user, a device or a building index.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebDevice
import com.bralerex.disp.api.WebDiagramInfo

sealed class DeviceListItem {
    data class Header(val title: String) : DeviceListItem()
    /**
     * Status fields default to empty and are vars, so an existing row can be updated in place.
     */
    data class Device(
        val buildingName: String,
        val device: WebDevice,
        var statusValue: String = "",
        var connectStatusValue: String = ""
    ) : DeviceListItem()
    data class UserDiagrams(val diagramIds: List<Int>, val allowControl: Boolean, val username: String) : DeviceListItem()
    data class DeviceDiagrams(val device: WebDevice, val allowControl: Boolean, val username: String) : DeviceListItem()
    data class BuildingDiagram(val buildingIndex: Int, val buildingName: String, val diagram: WebDiagramInfo) : DeviceListItem()
}
