/*
 * Drives IAUPlugin's offlineCheck, onpause, onresume and an unknown action through PageBridge
 * while the web update handler is set. setUp starts the main activity, puts the handler in
 * HybridData and turns the refresh policy off. Each test then reads the newest dialog's message
 * and buttons and watches the activity's isFinishing or updateFinished. offlineCheck answers OK,
 * and its dialog text depends on whether the stored startPageFirstLoaded flag is set.
 */
package syvitec.selvolio.plugin.inappupdate

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.plugin.PageBridge
import syvitec.selvolio.plugin.PageBridge.Companion.waitFor
import java.lang.ref.WeakReference

/** IAUPlugin's actions other than iauinit (which InAppUpdateTest runs), with the update's handler set. */
@RunWith(RobolectricTestRunner::class)
class IAUPluginTest {
    private lateinit var host: ShinhanChinaMainActivity
    private lateinit var page: PageBridge

    @Before
    fun setUp() {
        HybridData.dbHelper = null
        host = PageBridge.startMain().get()
        HybridData.inAppUpdateHandler = WebSquareInAppUpdateHandler(WeakReference(host))
        HybridConfig.refreshUpdatePolicy = false
        page = PageBridge(host)
    }

    /**
     * Both helpers only read the latest dialog and do not wait for one, so they rely on the call
     * having already run the looper far enough to show it.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun offlineCheckOnTheFirstStartOnlyOffersToClose() {
        assertEquals("S01 sOK", page.call("IAUPlugin", "offlineCheck"))
        assertEquals("There is no network connection. The app needs one the first time it starts.", message())
        assertEquals("Close", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // On a first start the single button is Close, and pressing it must put the activity into
        // finishing.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { host.isFinishing })
    }

    @Test
    fun offlineCheckAfterAStartLetsTheAppGoOnOffline() {
        // With startPageFirstLoaded set in the hybridData preferences, the dialog instead offers
        // to continue offline. Accepting must end the update.
        host.setBooleanSharedPreference("hybridData", "startPageFirstLoaded", true)
        assertEquals("S01 sOK", page.call("IAUPlugin", "offlineCheck"))
        assertEquals("There is no network connection. Continue with the resources already on this device?", message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { host.updateFinished })
    }

    @Test
    fun pauseResumeAndUnknownActionsAnswerNothing() {
        // These actions send no result, so each waits only 200 ms, ten rounds of 20 ms, and
        // expects null. The checks after the loop confirm that no dialog appeared and the update
        // did not finish.
        for (action in listOf("onpause", "onresume", "nothing")) assertNull(page.answer(page.exec("IAUPlugin", action), 200))
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(host.updateFinished)
    }
}
