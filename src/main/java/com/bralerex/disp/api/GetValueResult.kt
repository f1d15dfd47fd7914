/*
 * Outcome of a value read; every field except success defaults to empty, zero or null.
 */
package com.bralerex.disp.api

data class GetValueResult(
    val success: Boolean,
    val channelValue: List<String> = emptyList(),
    val dispEpoch: Long = 0L,
    val uTime: Int = 0,
    val message: String? = null,
)
