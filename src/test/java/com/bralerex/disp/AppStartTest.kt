/*
 * Starts the app through its launcher entry and checks where it lands. With no stored session,
 * LoginActivity shows its form and stays open. After Stand.login, it starts DevicesActivity and
 * finishes itself, and the list that intent opens fills with rows.
 */
package com.bralerex.disp

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun stand() = Stand.start()

    /**
     * Resolves the launcher activity from the package manager's launch intent and loads it by
     * class name, so the tests follow the manifest rather than naming a class; the cast is
     * unchecked because Class.forName yields Class<*>.
     */
    private fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun launcherShowsLoginFormWithoutSession() {
        assertTrue(RuntimeEnvironment.getApplication() is Rius24App)
        val activity = launch()
        assertTrue(activity is LoginActivity)
        for (id in listOf(R.id.inputUsername, R.id.inputPassword, R.id.btnLogin)) {
            assertEquals(View.VISIBLE, activity.findViewById<View>(id)!!.visibility)
        }
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun storedSessionGoesStraightToFilledDeviceList() {
        Stand.login("ivan", "secret")
        val login = launch()
        val next = shadowOf(login).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, next.component!!.className)
        assertTrue(login.isFinishing)
        // Robolectric only records the started intent, so the devices screen is built by hand from
        // it.
        val devices = Robolectric.buildActivity(DevicesActivity::class.java, next).setup().get()
        val recycler = devices.findViewById<RecyclerView>(R.id.recycler)!!
        Stand.until { (recycler.adapter?.itemCount ?: 0) > 0 }
    }
}
