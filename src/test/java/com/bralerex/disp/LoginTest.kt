/*
 * Checks LoginActivity against Stand. A right password stores a control-mode session and opens
 * DevicesActivity. An empty password is refused at once, a wrong one shows the server's message,
 * and an unreachable server shows a network error with a hint. A fresh activity is built for each
 * attempt.
 */
package com.bralerex.disp

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() = Stand.start()

    private fun login(user: String, password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.inputUsername)!!.text = user
        activity.findViewById<TextView>(R.id.inputPassword)!!.text = password
        activity.findViewById<TextView>(R.id.btnLogin)!!.performClick()
        return activity
    }

    private fun LoginActivity.error(): String = findViewById<TextView>(R.id.textError)!!.text.toString()

    @Test
    fun rightPasswordStoresSessionAndOpensList() {
        val activity = login("ivan", "secret")
        Stand.until { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(DevicesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val session = SessionStore(app)
        assertTrue(session.isLoggedIn())
        assertEquals("control", session.mode)
        // The token carries the session: the password is not kept.
        assertFalse(app.getSharedPreferences("bralerex_session", 0).all.containsValue("secret"))
    }

    @Test
    fun refusalsAndErrorsAreShown() {
        // The empty password is caught without a request, so the error is there with no wait.
        assertEquals(app.getString(R.string.login_required), login("ivan", "").error())

        val wrong = login("ivan", "nope")
        Stand.until { wrong.error().isNotEmpty() }
        assertEquals("Неверный логин или пароль", wrong.error())

        // After Stand.stop, the login attempt ends in the network error; finally starts Stand
        // again even if an assertion fails.
        Stand.stop()
        try {
            val offline = login("ivan", "secret")
            Stand.until { offline.error().isNotEmpty() }
            // The message starts with login_network_error formatted with an empty detail and
            // trimmed, so any detail text may follow that prefix.
            assertTrue(offline.error().startsWith(app.getString(R.string.login_network_error, "").trim()))
            assertTrue(offline.error().endsWith(app.getString(R.string.login_network_hint)))
        } finally {
            Stand.start()
        }
        // None of the failed attempts left a session behind.
        assertTrue(!SessionStore(app).isLoggedIn())
    }
}
