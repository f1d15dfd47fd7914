/*
 * Signs the user in and opens the device list. Each start points the API client at the build's
 * base URL. If the stored session already has a username, mode and token, the form is skipped and
 * the device list opens at once. Otherwise the form is shown, prefilled from the store, and it
 * submits on the button or the keyboard's done action. Both paths start an update check.
 */
package com.bralerex.disp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bralerex.disp.api.RiusApi
import com.bralerex.disp.databinding.ActivityLoginBinding
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var session: SessionStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionStore(this)
        session.baseUrl = BuildConfig.DISP_BASE_URL
        // The base URL is replaced from the build config on every start, before the API client
        // reads the session.
        RiusApi.applySession(session)

        if (session.isLoggedIn()) {
            lifecycleScope.launch { AppUpdater.checkAndApply(this@LoginActivity, true) }
            openDevices()
            // Returning here leaves binding uninitialized, which onResume checks for.
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (session.username.isNotBlank()) {
            binding.inputUsername.setText(session.username)
        }
        if (session.savedPassword.isNotBlank()) {
            binding.inputPassword.setText(session.savedPassword)
        }

        binding.btnLogin.setOnClickListener { attemptLogin() }
        binding.inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }

        lifecycleScope.launch { AppUpdater.checkAndApply(this@LoginActivity, true) }
    }

    override fun onResume() {
        super.onResume()
        // On the logged-in path onCreate returns before binding is set, so this skips the
        // pending-install step while the activity is only forwarding to the device list.
        if (::binding.isInitialized) {
            AppUpdater.resumePendingInstall(this)
        }
    }

    private fun attemptLogin() {
        // The username is trimmed, but the password is sent exactly as typed.
        val username = binding.inputUsername.text?.toString()?.trim().orEmpty()
        val password = binding.inputPassword.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.login_required))
            return
        }

        session.baseUrl = BuildConfig.DISP_BASE_URL
        RiusApi.applySession(session)

        setLoading(true)
        lifecycleScope.launch {
            try {
                val result = RiusApi.login(username, password)
                // A response counts as a login only if it reports success and carries a nonblank
                // username, mode and token, the same three fields isLoggedIn checks on the next
                // start.
                if (!result.success || result.username.isNullOrBlank() || result.mode.isNullOrBlank() || result.token.isNullOrBlank()) {
                    showError(result.message ?: getString(R.string.login_failed))
                    return@launch
                }
                // The stored username is the one the server returned, not the typed text.
                session.saveLogin(
                    username = result.username,
                    mode = result.mode,
                    token = result.token,
                    passwordType = result.passwordType.orEmpty(),
                    password = password,
                )
                openDevices()
            } catch (e: Exception) {
                val msg = e.message ?: e.javaClass.simpleName
                // A timeout, a refused connection or an unresolved host adds a hint after a blank
                // line; other failures show only the message, or the exception's class name if
                // there is none.
                val hint = when (e) {
                    is SocketTimeoutException,
                    is ConnectException,
                    is UnknownHostException,
                    -> "\n\n" + getString(R.string.login_network_hint)
                    else -> ""
                }
                showError(getString(R.string.login_network_error, msg) + hint)
            } finally {
                // This also runs after the early return, so the form is re-enabled after every
                // attempt.
                setLoading(false)
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnLogin.isEnabled = !loading
        binding.inputUsername.isEnabled = !loading
        binding.inputPassword.isEnabled = !loading
        // The error is hidden only when loading starts, so a message shown during the attempt
        // stays visible afterwards.
        if (loading) binding.textError.visibility = View.GONE
    }

    private fun showError(message: String) {
        binding.textError.text = message
        binding.textError.visibility = View.VISIBLE
    }

    private fun openDevices() {
        startActivity(Intent(this, DevicesActivity::class.java))
        // Finishing removes the login screen from the back stack.
        finish()
    }
}
