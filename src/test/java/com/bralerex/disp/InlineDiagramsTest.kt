/*
 * Checks the diagram WebViews inside DevicesActivity's rows: row 0 holds ivan's user diagrams and
 * row 4 holds the diagrams of Теплосчётчик ТВ7. The tests drive the page load by hand and read the
 * scripts the rows evaluate. They also call the two bridge classes to see writes, write requests,
 * archives, popups and hub openings reach the list screen. Started activities are peeked while
 * waiting and then taken, so each wait sees only the next start.
 */
package com.bralerex.disp

import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.bralerex.disp.api.RiusApi
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class InlineDiagramsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() = Stand.start()

    private fun DevicesActivity.web(position: Int): WebView {
        val recycler = findViewById<RecyclerView>(R.id.recycler)!!
        Stand.until { recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.diagramsWebView)!!
    }

    private fun WebView.pageFinished() {
        assertEquals(DiagramTest.PAGE, shadowOf(this).lastLoadedUrl)
        shadowOf(this).webViewClient.onPageFinished(this, DiagramTest.PAGE)
    }

    /**
     * The result falls back to empty text when the WebView has not evaluated any script yet.
     */
    private fun js(web: WebView): String = shadowOf(web).lastEvaluatedJavascript.orEmpty()

    private fun started(list: DevicesActivity) = shadowOf(list).nextStartedActivity

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun rowsLoadThePageAndTakePolledValues() {
        val list = Stand.list("ivan", "secret")
        val user = list.web(0)
        val device = list.web(4)
        // A poll that the list started before its rows' pages finished could land after their first
        // poll and overwrite what it applied, so the list stops polling and its requests land first.
        Stand.listController.pause()
        // When the list's lifecycleScope job has no child coroutines, no request from the list is
        // still in flight.
        Stand.until { list.lifecycleScope.coroutineContext.job.children.none() }
        user.pageFinished()
        // The user row gets the user scope, the Главная diagram, the ids 10, 11 and 12, and
        // natural sizing.
        assertTrue(js(user), "window.diagramScope = 'user'" in js(user) && "showDiagrams([{" in js(user) && "\"name\":\"Главная\"" in js(user))
        assertTrue(js(user), "window.userDiagramIds = [10,11,12]" in js(user) && "naturalSize: true" in js(user))
        device.pageFinished()
        assertTrue(js(device), "showDiagrams([{" in js(device) && "\"name\":\"Котёл\"" in js(device))

        // Channel 4 is written through RiusApi; the device row must then show 0 for it next to
        // channel 1's 71.5, while the user row's values stay channel 1's 71.5 alone.
        runBlocking { RiusApi.setChannel("ivan", 4, "0") }
        Stand.until { js(device).startsWith("applyChannelValues({\"1\":\"71.5\"") && "\"4\":\"0\"" in js(device) }
        Stand.until { js(user) == "applyChannelValues({\"1\":\"71.5\"}, { instant: true });" }
        Stand.listController.resume()
        // Each polling cycle asks the rows' charts for their archives again.
        Stand.polled { js(device) == "refreshMobileCharts(false);" }
    }

    @Test
    fun bridgesReachTheListScreen() {
        val list = Stand.list("ivan", "secret")
        val deviceBridge = shadowOf(list.web(4)).getJavascriptInterface("AndroidBridge") as DeviceListAdapter.DeviceDiagramsVH.Bridge
        val userBridge = shadowOf(list.web(0)).getJavascriptInterface("AndroidBridge") as DeviceListAdapter.UserDiagramsVH.Bridge

        // A device row's bridge writes directly and reports write_ok.
        deviceBridge.setChannel(4, "0")
        Stand.until { toast() == app.getString(R.string.write_ok) }
        deviceBridge.requestSetChannel(3, "65")
        Stand.until { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The user's own diagrams are written only in manage mode.
        userBridge.setChannel(2, "1")
        Stand.until { toast() == app.getString(R.string.write_denied) }
        deviceBridge.fetchArc("""{"channels":[1],"from":0}""", "chart0")
        Stand.until { js(list.web(4)).startsWith("window.__onArcResult(\"chart0\", {\"success\":true") }

        // A popup tap that opens no screen leaves the list unfrozen.
        val recycler = list.findViewById<RecyclerView>(R.id.recycler)!!
        deviceBridge.openPopupDiagram(99)
        Stand.until { toast() == app.getString(R.string.diagram_not_found) }
        assertFalse(recycler.isLayoutSuppressed)
        val shown = ShadowToast.shownToastCount()
        // The user bridge's toast for an unknown popup is only counted; its text is not checked.
        userBridge.openPopupDiagram(99)
        Stand.until { ShadowToast.shownToastCount() == shown + 1 }
        assertFalse(recycler.isLayoutSuppressed)

        // The choice is stored as DispCache's active user diagram.
        userBridge.openUserDiagram(12)
        Stand.until { DispCache.activeUserDiagramId == 12 }
        // The row loads the page again for the newly chosen diagram.
        Stand.until { list.web(0).let { it.pageFinished(); "\"name\":\"Вторая\"" in js(it) } }

        // Taps from the rows open screens: the building scope, popup diagram 11, the device scope,
        // and a hub with its diagrams forced on.
        userBridge.openBuildingDiagram(0, 20)
        Stand.until { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals("building", started(list).getStringExtra("scope"))
        userBridge.openPopupDiagram(11)
        Stand.until { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals(11, started(list).getIntExtra("diagramId", -1))
        deviceBridge.openPopupDiagram(31)
        Stand.until { shadowOf(list).peekNextStartedActivity() != null }
        assertEquals("device", started(list).getStringExtra("scope"))
        userBridge.openDeviceHub(101)
        Stand.until { shadowOf(list).peekNextStartedActivity() != null }
        val hub = started(list)
        assertEquals(DeviceDetailActivity::class.java.name, hub.component!!.className)
        assertTrue(hub.getBooleanExtra("forceShowDiagrams", false))
    }
}
