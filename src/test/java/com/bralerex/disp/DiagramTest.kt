/*
 * Checks DiagramActivity in its device, user and building scopes. It covers the script injected
 * once the page finishes, and the ArcBridge calls for archives, writes, popups and the device hub.
 * It also checks toolbar titles, and that the screen closes for an unknown diagram id. Each
 * activity a tested call starts is built from the intent Robolectric recorded.
 */
package com.bralerex.disp

import android.app.Activity
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.bralerex.disp.api.RiusApi
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
class DiagramTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun stand() = Stand.start()

    private fun started(from: Activity): DiagramActivity =
        Robolectric.buildActivity(DiagramActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

    private val DiagramActivity.web get() = findViewById<WebView>(R.id.webView)!!

    /**
     * Checks that the bundled page was loaded, then calls the client's onPageFinished inside
     * Stand.held; the scripts the tests read are evaluated after this point.
     */
    private fun DiagramActivity.pageFinished() {
        assertEquals(PAGE, shadowOf(web).lastLoadedUrl)
        Stand.held { shadowOf(web).webViewClient.onPageFinished(web, PAGE) }
    }

    private fun DiagramActivity.bridge() = shadowOf(web).getJavascriptInterface("AndroidBridge") as DiagramActivity.ArcBridge

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun deviceScopeInjectsTheDiagramAndItsBridgeWorks() {
        val list = Stand.list("ivan", "secret")
        val device = DispCache.findDeviceById(101)!!.device
        DiagramActivity.open(list, device, 30)
        val boiler = started(list)
        boiler.pageFinished()
        // The first script sets the device scope and passes the Котёл diagram, its channel 3 with
        // no decimals, and channel 1's current value of 71.5.
        val init = shadowOf(boiler.web).lastEvaluatedJavascript
        assertTrue(init, "window.diagramScope = \"device\"" in init && "showDiagram({" in init && "\"name\":\"Котёл\"" in init)
        assertTrue(init, "\"indexChannel\":3,\"decimalPlaced\":0" in init && "initialValues: {\"1\":\"71.5\"" in init)

        // A poll that lands after the arc result overwrites it, so the arc call waits for the page's
        // first poll, and the write, which polls again, comes after it.
        Stand.until { shadowOf(boiler.web).lastEvaluatedJavascript == "refreshMobileCharts(false);" }
        val bridge = boiler.bridge()
        // The arc result is handed back to the page under the chart id given, here chart0.
        bridge.fetchArc("""{"channels":[1],"from":0}""", "chart0")
        Stand.until {
            shadowOf(boiler.web).lastEvaluatedJavascript.startsWith("window.__onArcResult(\"chart0\", {\"success\":true,\"series\":[{\"indexChannel\":1,\"points\":[[")
        }
        // The bridge trims " 0 " to 0 before writing channel 4.
        bridge.setChannel(4, " 0 ")
        Stand.until { toast() == app.getString(R.string.write_ok) }
        assertEquals("0", runBlocking { RiusApi.getValues("ivan", listOf(4)).channelValue[0] })
        // requestSetChannel asks first: it shows a dialog instead of writing.
        bridge.requestSetChannel(3, "65")
        assertTrue((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        // Popup 31 opens a new DiagramActivity whose title joins the building, the device and the
        // diagram name.
        bridge.openPopupDiagram(31)
        val popup = started(boiler)
        assertEquals("Котельная №1 · Теплосчётчик ТВ7 — Детали", popup.findViewById<MaterialToolbar>(R.id.toolbar)!!.title.toString())
        // Diagram 30, opened above as a full diagram, is refused as a popup with
        // diagram_not_popup.
        popup.bridge().openPopupDiagram(30)
        assertEquals(app.getString(R.string.diagram_not_popup), toast())
        popup.bridge().openDeviceHub(101)
        val hub = shadowOf(popup).nextStartedActivity
        assertEquals(DeviceDetailActivity::class.java.name, hub.component!!.className)
        assertTrue(hub.getBooleanExtra("forceShowDiagrams", false))

        DiagramActivity.open(list, device, 999)
        // Only create() is run, because the activity finishes during onCreate when diagram 999 is
        // unknown.
        val missing = Robolectric.buildActivity(DiagramActivity::class.java, shadowOf(list).nextStartedActivity).create().get()
        assertTrue(missing.isFinishing)
        assertEquals(app.getString(R.string.diagram_not_found), toast())
    }

    @Test
    fun userAndBuildingScopes() {
        val list = Stand.list("ivan", "secret")
        DiagramActivity.openUser(list, 12)
        val user = started(list)
        // Opening a user diagram also records it as DispCache's active user diagram.
        assertEquals(12, DispCache.activeUserDiagramId)
        assertEquals("Пользователь — Вторая", user.findViewById<MaterialToolbar>(R.id.toolbar)!!.title.toString())

        // Building 0 of ivan's data is Котельная №1, as the title shows.
        DiagramActivity.openBuilding(list, 0, 20)
        val building = started(list)
        assertEquals("Котельная №1 — Схема котельной", building.findViewById<MaterialToolbar>(R.id.toolbar)!!.title.toString())
        building.pageFinished()
        // Once the page has finished, the last script it gets applies channel 1's value instantly.
        Stand.until { shadowOf(building.web).lastEvaluatedJavascript == "applyChannelValues({\"1\":\"71.5\"}, { instant: true });" }
    }

    companion object {
        /**
         * Shared with InlineDiagramsTest.
         */
        const val PAGE = "file:///android_asset/diagram/diagram.html"
    }
}
