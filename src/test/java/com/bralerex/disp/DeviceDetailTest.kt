/*
 * Drives DeviceDetailActivity as a user reaches it, by tapping a row of the device list. It checks
 * the channel-group screens, group reads, channel writes, writes from the diagram bridge,
 * pull-to-refresh, the toolbar LED, and the closing of the screen when the data file's
 * modification time moves. Refused reads and writes are set up by rewriting the JSON in Stand.data
 * through editData. Waits are placed so that a poll from the list cannot overwrite what a step
 * just set.
 */
package com.bralerex.disp

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bralerex.disp.api.RiusApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
 * The tall screen lets RecyclerView lay out every row, since findViewHolderForAdapterPosition
 * returns null for rows off screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DeviceDetailTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() = Stand.start()

    /** Opens the device screen from the list row at [position], as a tap does. */
    private fun detail(user: String, password: String, position: Int): DeviceDetailActivity {
        val list = Stand.list(user, password)
        val recycler = list.findViewById<RecyclerView>(R.id.recycler)!!
        // The row must be bound before it can be clicked; in ivan's list, position 3 is
        // Теплосчётчик ТВ7 and position 7 is the device under Школа.
        Stand.until { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The list stops polling under the new screen, so that screen is the one to see a new dispEpoch.
        Stand.listController.pause()
        // The tap only records the next intent under Robolectric, so the detail activity is built
        // from that intent.
        return Robolectric.buildActivity(DeviceDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    private val DeviceDetailActivity.recycler get() = findViewById<RecyclerView>(R.id.recycler)!!

    private fun DeviceDetailActivity.rows() = Stand.texts(recycler)

    /**
     * Idling the main looper before the search lets pending layout attach the rows, and idling
     * after lets the click's queued work run before the caller reads the rows.
     */
    private fun DeviceDetailActivity.tapRow(text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { text in Stand.texts(it) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun value(index: Int) = runBlocking { RiusApi.getValues("ivan", listOf(index)).channelValue[0] }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The read and the write that follow such an edit in readGroupAndEditChannel are refused, so
     * the screen's requests see the rewritten file.
     */
    private fun editData(block: (JSONObject) -> Unit) {
        val data = JSONObject(Stand.data.readText())
        block(data)
        Stand.data.writeText(data.toString())
    }

    private fun JSONObject.device101() = getJSONArray("users").getJSONObject(0).getJSONArray("buildings").getJSONObject(0)
        .getJSONArray("connect").getJSONObject(0).getJSONArray("device").getJSONObject(0)

    @Test
    fun groupsChannelsPollingAndBack() {
        val activity = detail("ivan", "secret", 3)
        assertEquals(listOf("Котельная №1", "Теплосчётчик ТВ7"), Stand.texts(activity.findViewById(R.id.deviceHeader)!!))
        assertEquals(listOf("Группы каналов", "Текущие", "3 канала", "Управление", "3 канала"), activity.rows())

        activity.tapRow("Текущие")
        assertTrue(activity.rows().containsAll(listOf("Температура подачи", "71.5", "48.2", "Уставка", "65")))
        // The write goes through RiusApi, not the screen, so 70 can reach the rows only through
        // the screen's polling.
        runBlocking { RiusApi.setChannel("ivan", 3, "70") }
        Stand.polled { "70" in activity.rows() }

        // Back from a channel list returns to the group list, and the next tap opens the other
        // group; only back from the group list itself finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.tapRow("Управление")
        assertTrue(activity.rows().containsAll(listOf("Резерв", "—")))
        activity.onBackPressedDispatcher.onBackPressed()
        Stand.until { activity.rows().firstOrNull() == "Группы каналов" }
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun readGroupAndEditChannel() {
        val activity = detail("ivan", "secret", 3)
        activity.tapRow("Текущие")
        // A read of the whole group reports success by a toast, which is what the wait looks for.
        activity.findViewById<View>(R.id.btnReadGroup)!!.performClick()
        Stand.until { toast() == app.getString(R.string.read_group_ok) }

        // Taps the Уставка row, which is channel 3 and shows 65 at first, types the text into the
        // dialog's field and confirms it.
        fun write(text: String) {
            activity.tapRow("Уставка")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            Stand.edit(dialog).setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        write("66")
        Stand.until { toast() == app.getString(R.string.write_ok) }
        assertEquals("66", value(3))
        val shown = ShadowToast.shownToastCount()
        // An empty entry is dropped with no toast at all, so the count of shown toasts stays the
        // same.
        write("")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(shown, ShadowToast.shownToastCount())

        // The stand-in no longer knows the group or lets the channel be written.
        editData { d ->
            val groups = d.device101().getJSONArray("group")
            // Group 0 is renumbered to 7 and its third channel, index 3, loses its edit flag, so
            // the read names the missing group 0 and the write names channel 3.
            groups.getJSONObject(0).put("indexGroup", 7).getJSONArray("channels").getJSONObject(2).put("edit", false)
        }
        activity.findViewById<View>(R.id.btnReadGroup)!!.performClick()
        Stand.until { toast() == app.getString(R.string.read_group_error, "Группа 0 не найдена") }
        write("67")
        Stand.until { toast() == app.getString(R.string.write_error, "Канал 3 недоступен для записи") }
        assertEquals("65", value(3))
    }

    @Test
    fun bridgeWritesNeedControlRights() {
        fun bridge(a: DeviceDetailActivity) =
            shadowOf(a.findViewById<WebView>(R.id.diagramsWebView)).getJavascriptInterface("AndroidBridge") as DeviceDetailActivity.HubBridge

        val school = detail("ivan", "secret", 7)
        // Both a direct write and a write request from the Школа device's bridge end with the
        // write_denied toast.
        bridge(school).setChannel(10, "5")
        assertEquals(app.getString(R.string.write_denied), toast())
        bridge(school).requestSetChannel(10, "4.2")
        assertEquals(app.getString(R.string.write_denied), toast())

        val boiler = detail("ivan", "secret", 3)
        // The boiler's bridge trims the value and turns the decimal comma into a dot: " 12,5 " is
        // stored as 12.5.
        bridge(boiler).setChannel(3, " 12,5 ")
        Stand.until { toast() == app.getString(R.string.write_ok) }
        assertEquals("12.5", value(3))
    }

    @Test
    fun pullToRefreshToolbarLedAndStructureChange() {
        val activity = detail("ivan", "secret", 3)
        val led = activity.findViewById<View>(R.id.toolbarStatusLed)!!
        val green = ContextCompat.getColor(app, R.color.status_green)
        Stand.until { (led.background as GradientDrawable).color!!.defaultColor == green }

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
        // Setting isRefreshing first lets the test see the screen clear it; the listener is
        // private in SwipeRefreshLayout, so it is fetched by reflection and called as a swipe
        // would call it.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        Stand.until { !swipe.isRefreshing }

        // The modification time is moved 5000 ms ahead so it cannot equal an earlier one. This
        // screen then closes with disp_structure_closed, while the list in DevicesTest reloads
        // instead.
        Stand.data.setLastModified(System.currentTimeMillis() + 5000)
        Stand.polled { activity.isFinishing }
        assertEquals(app.getString(R.string.disp_structure_closed), toast())
    }

    @Test
    fun hubDiagramsOnlyWhenListHidesDevicesOrForced() {
        fun frame(a: DeviceDetailActivity) = a.findViewById<View>(R.id.diagramsFrame)!!.visibility
        val fromList = detail("ivan", "secret", 3)
        // Opened from the list, where this device's diagrams already have row 4 of their own, the
        // hub hides its diagrams frame.
        assertEquals(View.GONE, frame(fromList))

        // forceShowDiagrams shows the frame and loads the bundled diagram page into it.
        DeviceDetailActivity.open(fromList, DispCache.findDeviceById(101)!!.device, forceShowDiagrams = true)
        val forced = Robolectric.buildActivity(DeviceDetailActivity::class.java, shadowOf(fromList).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, frame(forced))
        assertEquals("file:///android_asset/diagram/diagram.html",
            shadowOf(forced.findViewById<WebView>(R.id.diagramsWebView)).lastLoadedUrl)

        val admin = Stand.list("admin", "admin")
        DeviceDetailActivity.open(admin, DispCache.findDeviceById(401)!!.device)
        val hidden = Robolectric.buildActivity(DeviceDetailActivity::class.java, shadowOf(admin).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, frame(hidden))
    }
}
