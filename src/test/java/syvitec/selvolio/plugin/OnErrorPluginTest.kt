/*
 * Checks that a page's onErrorOccured call to OnErrorPlugin is always answered with an OK result,
 * and that the report becomes a dialog only while an in-app update handler is set. Each test
 * starts the main activity, sets the web update type and drives the plugin through PageBridge. It
 * reads the dialog's title and message from its views. Pressing retry is expected to make the web
 * view run the page's callIAUPlugin script.
 */
package syvitec.selvolio.plugin

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.plugin.PageBridge.Companion.waitFor
import syvitec.selvolio.plugin.inappupdate.WebSquareInAppUpdateHandler
import java.lang.ref.WeakReference

/** A page's error report (onErrorOccured) shown by the in-app update's handler. */
@RunWith(RobolectricTestRunner::class)
class OnErrorPluginTest {
    private lateinit var host: ShinhanChinaMainActivity
    private lateinit var page: PageBridge
    private val report = """{"errorCode":"E1","errorMessage":"Page failed","errorSymptom":"no data"}"""

    @Before
    fun setUp() {
        // The shared database helper is cleared before the activity starts, so this start does not
        // reuse one that an earlier test left in HybridData.
        HybridData.dbHelper = null
        host = PageBridge.startMain().get()
        HybridConfig.inAppUpdateType = "web"
        page = PageBridge(host)
    }

    @Test
    fun errorReportShowsItsDialogAndRetryCallsThePageAgain() {
        HybridData.inAppUpdateHandler = WebSquareInAppUpdateHandler(WeakReference(host))
        assertEquals("S01 sOK", page.call("OnErrorPlugin", "onErrorOccured", report))
        assertTrue(waitFor { ShadowDialog.getLatestDialog() != null })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Error : E1", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The report's three JSON fields map onto the dialog: errorCode goes into the title, and
        // errorMessage and errorSymptom become two message lines separated by a blank line.
        assertEquals("Message : Page failed\n\nReason : no data", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The negative button is the retry. The check then waits until the web view's last loaded
        // URL is the page's script call.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(waitFor { shadowOf(host.mainWebview).lastLoadedUrl == "javascript:callIAUPlugin()" })
    }

    @Test
    fun reportWithoutAnUpdateRunningIsOnlyAnswered() {
        HybridData.inAppUpdateHandler = null
        assertEquals("S01 sOK", page.call("OnErrorPlugin", "onErrorOccured", report))
        // Running the looper and then sleeping 50 ms gives a posted dialog time to appear, and
        // none may.
        PageBridge.idle(50)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
