/*
 * Pairs a device with its building's name and control flag.
 */
package com.bralerex.disp.api

data class DeviceRef(
    val buildingName: String,
    val buildingControl: Boolean,
    val device: WebDevice,
)
