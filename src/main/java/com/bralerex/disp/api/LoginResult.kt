/*
 * Outcome of a login attempt; every field except success is nullable and defaults to null.
 */
package com.bralerex.disp.api

data class LoginResult(
    val success: Boolean,
    val message: String? = null,
    val username: String? = null,
    val mode: String? = null,
    val passwordType: String? = null,
    val token: String? = null,
    val email: String? = null,
)
