/*
 * Checks MiscPlugin's timers, its Wi-Fi and mobile-data checks and openBrowser, through PageBridge
 * in a Robolectric SelvoLio activity. Timers are seen only through the main web view's last loaded
 * URL, which becomes "javascript:" plus the expire function when a timer fires. PageBridge.waitFor
 * polls until that URL appears, and assertNoTimerFiresAfterwards shows that nothing fires once
 * timers are stopped. The settings checks change Robolectric's Wi-Fi state and the mobile_data
 * secure setting. Answers that wait on a dialog are read with exec and answer.
 */
package selvolio.plugin.misc

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import syvitec.selvolio.activity.SelvoLio
import syvitec.selvolio.plugin.PageBridge
import java.io.File

/** MiscPlugin's timers, settings checks and external opening, as a page calls them. */
@RunWith(RobolectricTestRunner::class)
class MiscPluginTest {
    private lateinit var activity: SelvoLio
    private lateinit var page: PageBridge

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(SelvoLio::class.java).setup().get()
        page = PageBridge(activity)
    }

    /**
     * The URL last loaded into the main web view, where timer calls show up.
     */
    private fun lastUrl() = shadowOf(activity.mainWebview).lastLoadedUrl

    @Test
    fun timersCallThePageFunctionUntilStopped() {
        // With no mode the timer runs once. Its single firing loads expired(), and it can still be
        // stopped once; stopping it again reports it not started.
        assertEquals("S01 sTimer t1 start successfully. Mode = once",
            page.call("MiscPlugin", "startTimer", """{"id":"t1","period":50,"expireFunction":"expired()"}"""))
        assertTrue(PageBridge.waitFor { lastUrl() == "javascript:expired()" })
        assertEquals("S01 sTimer t1 stop successfully.", page.call("MiscPlugin", "stopTimer", """{"id":"t1"}"""))
        assertEquals("F09 st1 is not started.", page.call("MiscPlugin", "stopTimer", """{"id":"t1"}"""))

        // A repeat timer firing every 20 ms, which stopTimerAll must cancel before the quiet
        // check.
        page.call("MiscPlugin", "startTimer", """{"id":"r","mode":"repeat","period":20,"expireFunction":"tick()"}""")
        assertTrue(PageBridge.waitFor { lastUrl() == "javascript:tick()" })
        assertEquals("S01 sAll Timers are unregistered.", page.call("MiscPlugin", "stopTimerAll"))
        assertNoTimerFiresAfterwards()
    }

    /** Over a blank page, a timer still running would load its function again. */
    private fun assertNoTimerFiresAfterwards() {
        // There are two rounds of 100 ms of main-looper time, each followed by running the due
        // tasks. The first round lets anything already queued run out before the page is blanked;
        // the second is the window in which no timer may load again.
        PageBridge.idle(100)
        PageBridge.idle()
        activity.mainWebview.loadUrl("about:blank")
        PageBridge.idle(100)
        PageBridge.idle()
        assertEquals("about:blank", lastUrl())
    }

    @Test
    fun timerStartedAgainUnderItsIdReplacesTheRunningOne() {
        // The same id is started twice. Only new() may appear, and one stopTimer must leave no
        // timer running, which shows the old timer was cancelled.
        page.call("MiscPlugin", "startTimer", """{"id":"r","mode":"repeat","period":20,"expireFunction":"old()"}""")
        page.call("MiscPlugin", "startTimer", """{"id":"r","mode":"repeat","period":20,"expireFunction":"new()"}""")
        assertTrue(PageBridge.waitFor { lastUrl() == "javascript:new()" })
        assertEquals("S01 sTimer r stop successfully.", page.call("MiscPlugin", "stopTimer", """{"id":"r"}"""))
        assertNoTimerFiresAfterwards()
    }

    @Test
    fun settingStatusAnswersOrOffersTheSettings() {
        val wifi = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Robolectric's WifiManager keeps the flag set here, so both states can be checked.
        wifi.isWifiEnabled = true
        assertEquals("S01 sOK", page.call("MiscPlugin", "settingStatus", """{"type":"wifi","open":false}"""))
        wifi.isWifiEnabled = false
        assertEquals("F09 sWIFI is disabled.", page.call("MiscPlugin", "settingStatus", """{"type":"wifi","open":false}"""))

        // With open true and Wi-Fi off, a dialog asks first. Accepting it starts
        // ACTION_WIFI_SETTINGS and answers success.
        val id = page.exec("MiscPlugin", "settingStatus", """{"type":"wifi","open":true}""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("WIFI is turned off. Open the settings to turn it on?",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("S01 sMove settings to turn on WIFI.", page.answer(id))
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // mobile_data set to 0 in Settings.Secure reads as data off. A type the plugin does not
        // handle, such as nfc, fails with its name.
        Settings.Secure.putInt(activity.contentResolver, "mobile_data", 0)
        assertEquals("F09 sData is disabled.", page.call("MiscPlugin", "settingStatus", """{"type":"data","open":false}"""))
        assertEquals("F09 stype nfc is not defined", page.call("MiscPlugin", "settingStatus", """{"type":"nfc","open":false}"""))
    }

    @Test
    fun openBrowserOpensLinksAndSharesAppFilesThroughTheProvider() {
        // An https URL opens as ACTION_VIEW with the URL as its data.
        assertEquals("S01 sOK", page.call("MiscPlugin", "openBrowser", """{"url":"https://example.org/a"}"""))
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.org/a", link.dataString)

        val file = File(activity.filesDir, "doc.pdf").apply { writeText("%PDF") }
        assertEquals("S01 sOK", page.call("MiscPlugin", "openBrowser", """{"url":"file://${file.absolutePath}"}"""))
        val shared = shadowOf(activity).nextStartedActivity
        assertEquals("content://${activity.packageName}.provider/files/doc.pdf", shared.dataString)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, shared.flags)
    }
}
