/*
 * Performs one status poll, then polls channels or diagram values by current level.
 */
package com.bralerex.disp

suspend fun DeviceDetailActivity.pollStatusLoop() {
    pollStatusOnce()
    if (level == DeviceDetailActivity.Level.Channels) {
        pollChannelsOnce()
    } else {
        pollDiagramValuesOnce()
    }
    binding.swipeRefresh.isRefreshing = false
}
