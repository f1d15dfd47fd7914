/*
 * Checks DevicesActivity's rows against the data in Stand.data. It covers the order of row view
 * types, names, status LED colours, the empty state, a rejected session, reloads after edits to
 * the file, and the toolbar actions. In ivan's ten rows, the user diagrams come first, then the
 * Котельная header, its diagram, Теплосчётчик ТВ7, that device's diagrams, a second device, Школа
 * and its device, and Гараж and its device.
 */
package com.bralerex.disp

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The tall screen keeps all ten rows bound, so positions up to 9 have view holders.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DevicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() = Stand.start()

    private val DevicesActivity.recycler get() = findViewById<RecyclerView>(R.id.recycler)!!

    private fun DevicesActivity.types(): List<Int> {
        val a = recycler.adapter!!
        return (0 until a.itemCount).map { a.getItemViewType(it) }
    }

    private fun DevicesActivity.rowText(position: Int): String {
        // Rows not laid out read as empty text; header rows are themselves a TextView, while
        // device rows hold textDeviceName.
        val root = recycler.findViewHolderForAdapterPosition(position)?.itemView ?: return ""
        return (root.findViewById<TextView>(R.id.textDeviceName) ?: root as TextView).text.toString()
    }

    private fun DevicesActivity.ledColor(position: Int): Int {
        val led = recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.statusLed)
        return (led!!.background as GradientDrawable).color!!.defaultColor
    }

    @Test
    fun rowsFollowTheStandInsData() {
        val activity = Stand.list("ivan", "secret")
        // user diagrams, Котельная (header, its diagram, two devices, one with diagrams), Школа, Гараж.
        Stand.until { activity.types() == listOf(4, 0, 2, 1, 3, 1, 0, 1, 0, 1) }
        assertEquals("Котельная №1", activity.rowText(1))
        assertEquals("Теплосчётчик ТВ7", activity.rowText(3))
        assertEquals("Гараж", activity.rowText(8))
    }

    @Test
    fun emptyUserAndDeadSession() {
        // The empty user's list ends with the devices_empty text in place of rows.
        val empty = Stand.list("empty", "empty")
        val text = empty.findViewById<TextView>(R.id.emptyText)!!
        Stand.until { text.text.toString() == app.getString(R.string.devices_empty) }

        // A saved login that the server rejects must send the screen back to LoginActivity, show
        // session_expired and clear the stored session.
        SessionStore(app).saveLogin("ivan", "control", "not-issued", "plain", "secret")
        val dead = Robolectric.buildActivity(DevicesActivity::class.java).setup().get()
        Stand.until { shadowOf(dead).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(dead).nextStartedActivity.component!!.className)
        assertEquals(app.getString(R.string.session_expired), dead.findViewById<TextView>(R.id.emptyText)!!.text.toString())
        assertFalse(SessionStore(app).isLoggedIn())
    }

    @Test
    fun ledsTakeReportedStatusesAndNewEpochReloads() {
        val activity = Stand.list("ivan", "secret")
        fun color(id: Int) = ContextCompat.getColor(app, id)
        // Waiting for the last row's LED to turn blue makes sure statuses have arrived before rows
        // 3, 5 and 7 are checked.
        Stand.until { activity.types().size == 10 && activity.ledColor(9) == color(R.color.status_blue) }
        assertEquals(color(R.color.status_green), activity.ledColor(3))
        assertEquals(color(R.color.status_orange), activity.ledColor(5))
        assertEquals(color(R.color.status_red), activity.ledColor(7))

        // The renamed file also gets a newer modification time, after which polling reports
        // disp_structure_reloaded and rebuilds the rows.
        Stand.data.writeText(Stand.data.readText().replace("Гараж", "Ангар"))
        Stand.data.setLastModified(System.currentTimeMillis() + 5000)
        Stand.polled { ShadowToast.getTextOfLatestToast() == app.getString(R.string.disp_structure_reloaded) }
        Stand.until { activity.rowText(8) == "Ангар" }
    }

    @Test
    fun toolbarMapAndMenu() {
        val activity = Stand.list("ivan", "secret")
        Stand.until { activity.types().size == 10 }
        // Here the rename is picked up by the refresh menu action alone, without moving the file's
        // modification time.
        Stand.data.writeText(Stand.data.readText().replace("Школа", "Лицей"))
        Stand.menu(activity, R.id.action_refresh)
        Stand.until { activity.rowText(6) == "Лицей" }

        Stand.menu(activity, R.id.action_about)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        // The about text expects version 1.0.12, version code 12 and the build day from
        // BuildConfig.BUILD_TIME_MS, formatted as dd.MM.yyyy in the default locale.
        val date = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(BuildConfig.BUILD_TIME_MS))
        assertEquals(app.getString(R.string.about_message, "1.0.12", 12, date), about.findViewById<TextView>(android.R.id.message)!!.text.toString())

        Stand.updaterIdle()
        Stand.menu(activity, R.id.action_check_update)
        Stand.until { ShadowToast.showedToast(app.getString(R.string.update_checking)) }

        // The list freezes while the map opens, so the map comes after the reload.
        activity.findViewById<View>(R.id.btnToolbarMap)!!.performClick()
        assertEquals(MapActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // A password that an earlier version kept goes with the session.
        SessionStore(app).savedPassword = "secret"
        Stand.menu(activity, R.id.action_logout)
        assertFalse(SessionStore(app).isLoggedIn())
        assertEquals("", SessionStore(app).savedPassword)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
