/*
 * Persists login state in private shared preferences, and each string field reads back as empty
 * when it is absent. A session counts as logged in when the username, mode and token are all
 * nonblank. saveLogin writes these in one edit. clearSession drops the credentials but keeps the
 * username and base URL. clear wipes everything except the base URL.
 */
package com.bralerex.disp

import android.content.Context
import android.content.SharedPreferences

class SessionStore(context: Context) {

    /**
     * Built from the application context, so the store does not keep the activity that created it.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value falls back to the build's default URL.
     */
    var baseUrl: String
        get() = (prefs.getString(KEY_BASE_URL, null)?.trim().orEmpty().ifBlank { BuildConfig.DISP_BASE_URL })
            .trimEnd(*charArrayOf())
        set(value) {
            prefs.edit().putString(KEY_BASE_URL, value.trim().trimEnd(*charArrayOf())).apply()
        }

    var username: String
        get() = prefs.getString(KEY_USERNAME, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var mode: String
        get() = prefs.getString(KEY_MODE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_MODE, value).apply()

    var token: String
        get() = prefs.getString(KEY_TOKEN, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var passwordType: String
        get() = prefs.getString(KEY_PASSWORD_TYPE, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_PASSWORD_TYPE, value).apply()

    var savedPassword: String
        get() = prefs.getString(KEY_SAVED_PASSWORD, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_SAVED_PASSWORD, value).apply()

    fun isLoggedIn(): Boolean =
        username.isNotBlank() && mode.isNotBlank() && token.isNotBlank()

    fun saveLogin(
        username: String,
        mode: String,
        token: String,
        passwordType: String,
        password: String,
    ) {
        // A single editor commits all four values and removes the saved password in the same step.
        prefs.edit()
            .putString(KEY_USERNAME, username)
            .putString(KEY_MODE, mode)
            .putString(KEY_TOKEN, token)
            .putString(KEY_PASSWORD_TYPE, passwordType)
            // The token carries the session, so the password is not kept.
            .remove(KEY_SAVED_PASSWORD)
            .apply()
    }

    fun clearSession() {
        // The username is kept so the login form can prefill it after the session is cleared.
        prefs.edit()
            .remove(KEY_MODE)
            .remove(KEY_TOKEN)
            .remove(KEY_PASSWORD_TYPE)
            .remove(KEY_SAVED_PASSWORD)
            .apply()
    }

    // Wipes everything but keeps a stored base URL.
    fun clear() {
        // The base URL is read before the wipe and written back in a second edit, and only if it
        // was nonblank.
        val base = prefs.getString(KEY_BASE_URL, null)
        prefs.edit().clear().apply()
        if (!base.isNullOrBlank()) {
            prefs.edit().putString(KEY_BASE_URL, base).apply()
        }
    }

    companion object {
        private const val PREFS = "bralerex_session"
        private const val KEY_BASE_URL = "baseUrl"
        private const val KEY_USERNAME = "username"
        private const val KEY_MODE = "mode"
        private const val KEY_TOKEN = "token"
        private const val KEY_PASSWORD_TYPE = "passwordType"
        private const val KEY_SAVED_PASSWORD = "savedPassword"
    }
}
