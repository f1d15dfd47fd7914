package com.bralerex.disp

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() {
        Stand.start()
        // FileProvider keeps its roots per process; each Robolectric test has its own files dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun publish(code: Int, apk: String = "dispatcher.apk") {
        val data = JSONObject(Stand.data.readText())
        data.put("version", JSONObject().put("versionCode", code).put("versionName", "1.0.$code").put("apk", apk))
        Stand.data.writeText(data.toString())
    }

    private fun checkFromMenu(activity: DevicesActivity) {
        Stand.updaterIdle()
        Stand.menu(activity, R.id.action_check_update)
    }

    private fun offered(): AlertDialog {
        Stand.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun userCheckDownloadsAndStartsTheInstaller() {
        val activity = Stand.list("ivan", "secret")
        publish(13, "https://dispatch.example/download/dispatcher.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        checkFromMenu(activity)
        Stand.until { ShadowToast.showedToast(app.getString(R.string.update_checking)) }
        val dialog = offered()
        assertEquals(app.getString(R.string.update_available_message, "1.0.13", 13, "1.0.12", 12),
            dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        Stand.until { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("content://com.bralerex.disp.fileprovider/updates/bralerex-disp-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(4096L, File(app.filesDir, "updates/bralerex-disp-update.apk").length())
    }

    @Test
    fun withoutInstallRightsTheSettingsOpenAndThePendingInstallResumes() {
        val controller = Robolectric.buildActivity(DevicesActivity::class.java)
        Stand.login("ivan", "secret")
        publish(13, "/download/dispatcher.apk")
        val activity = controller.setup().get()
        offered().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Stand.until { toast() == app.getString(R.string.update_allow_unknown) }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.bralerex.disp", settings.data.toString())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun upToDateAndUnreachable() {
        val activity = Stand.list("ivan", "secret")
        checkFromMenu(activity)
        Stand.until { toast() == app.getString(R.string.update_up_to_date, "1.0.12", 12) }
        Stand.stop()
        try {
            checkFromMenu(activity)
            Stand.until { toast() == app.getString(R.string.update_check_failed) }
        } finally {
            Stand.start()
        }
    }

    @Test
    fun quietCheckAtStartAndLaterSnoozes() {
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(toast())

        publish(13)
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        offered().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowDialog.reset()
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun periodicCheckRunsWhileInForeground() {
        // What the Android host does at process start: create the manifest's providers.
        val host = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        @Suppress("UNCHECKED_CAST")
        host.providers!!.forEach { Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it) }
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        assertTrue(ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        publish(13)
        shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.MINUTES)
        offered().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
    }
}
