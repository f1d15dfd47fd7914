/*
 * Writes a channel value through the API, caching it and toasting on success or failure.
 */
package com.bralerex.disp

import android.widget.Toast
import com.bralerex.disp.api.RiusApi
import kotlinx.coroutines.CancellationException

/**
 * Записывает значение [value] в канал [item] и кладёт
 * его в [DispCache] под индексом канала.
 */
suspend fun DeviceDetailActivity.writeChannelValue(item: ChannelListItem.Channel, value: String) {
    try {
        RiusApi.setChannel(session.username, item.channel.indexChannel, value)
        // Reached only when setChannel returns normally, so failed writes are not cached.
        DispCache.putChannelValues(mapOf(item.channel.indexChannel to value))
        Toast.makeText(this, R.string.write_ok, Toast.LENGTH_SHORT).show()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Toast.makeText(this, getString(R.string.write_error, e.message ?: ""), Toast.LENGTH_LONG).show()
    }
}
