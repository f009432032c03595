/*
 * Drives AppPlugin actions through PageBridge the way a page would, in a SelvoLio activity built
 * by Robolectric. Each test checks the answer string and also the effect on the activity: started
 * intents, dialogs, preferences, files and web view loads. page.call answers at once. page.exec
 * returns an id for actions that show a dialog first, and page.answer(id) reads the reply after a
 * dialog button is clicked. Answers start with S01 on success or F09 on failure. Then comes either
 * a one-letter tag such as s or n before the payload, or a JSON object.
 */
package selvolio.plugin.app

import android.content.Intent
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import syvitec.selvolio.activity.SelvoLio
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.plugin.PageBridge
import java.io.ByteArrayOutputStream
import java.io.File

/** Each action of AppPlugin as a page calls it, in the framework's web view activity. */
@RunWith(RobolectricTestRunner::class)
class AppPluginTest {
    private lateinit var activity: SelvoLio
    private lateinit var page: PageBridge

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so its main web view exists
        // before any action runs.
        activity = Robolectric.buildActivity(SelvoLio::class.java).setup().get()
        page = PageBridge(activity)
    }

    /**
     * This is the latest dialog shown anywhere; the cast fails the test if it is not the appcompat
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * android.R.id.message is the AlertDialog's message view; the !! fails the test if the dialog
     * has no message.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun preferencesAreSetReadAndRemoved() {
        // Setting a value stores v1 under k, and reading it back answers that value after the s
        // tag.
        assertEquals("S01 sOK", page.call("AppPlugin", "setPreference", """{"key":"k","value":"v1"}"""))
        assertEquals("S01 sv1", page.call("AppPlugin", "getPreference", """{"key":"k"}"""))
        assertEquals("S01 sOK", page.call("AppPlugin", "removePreference", """{"key":"k"}"""))
        // After removal the key reads as a failure with an empty payload, not as an empty success.
        // A missing value or a missing key is refused, each with its own message.
        assertEquals("F09 s", page.call("AppPlugin", "getPreference", """{"key":"k"}"""))
        assertEquals("F09 skey or value is empty.", page.call("AppPlugin", "setPreference", """{"key":"k"}"""))
        assertEquals("F09 skey is empty.", page.call("AppPlugin", "removePreference", "{}"))
    }

    @Test
    fun shareDataStartsAChooserForTheText() {
        assertEquals("S01 sOK", page.call("AppPlugin", "shareData", """{"type":0,"title":"T","data":"hello"}"""))
        // The plugin starts a chooser, and the chooser's EXTRA_INTENT carries the real
        // ACTION_SEND; type 0 sends the data as plain text.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun checkAppInstalledAnswersByPackageAndOffersTheStore() {
        // The test app's own package is installed, so the check succeeds even though gotoStore is
        // true.
        assertEquals("S01 sOK", page.call("AppPlugin", "checkAppInstalled", """{"packageName":"${activity.packageName}","gotoStore":true}"""))
        // A missing app with gotoStore false answers F09 n1. The same app with the store offered
        // and accepted answers n2 below.
        assertEquals("F09 n1", page.call("AppPlugin", "checkAppInstalled", """{"packageName":"no.such.app","gotoStore":false}"""))

        // exec is used because the answer waits for the dialog. appName fills the message, and
        // after the positive button storeURL becomes the data of the started intent.
        val id = page.exec("AppPlugin", "checkAppInstalled",
            """{"packageName":"no.such.app","gotoStore":true,"appName":"Other","storeURL":"market://details?id=no.such.app"}""")
        assertEquals("Other is not installed. Open the store?", message())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("F09 n2", page.answer(id))
        assertEquals("market://details?id=no.such.app", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun webviewTouchListenerCallsThePageOnTouchUp() {
        // Registers a listener on the main web view. A touch-up then makes the activity load the
        // page's onWebviewTouched handler as a javascript: URL.
        assertEquals("S01 sOK", page.call("AppPlugin", "setWebviewTouchListener"))
        val now = SystemClock.uptimeMillis()
        // A single ACTION_UP at (1, 1) is enough; no ACTION_DOWN is sent before it.
        activity.mainWebview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertEquals("javascript:\$h.app.onWebviewTouched();", shadowOf(activity.mainWebview).lastLoadedUrl)
    }

    @Test
    fun startWebViewStartsTheNamedActivityWithTheUrl() {
        // packageName holds a fully qualified activity class name; the plugin starts that class
        // and passes the url as the "url" string extra.
        assertEquals("S01 sstart webview success.", page.call("AppPlugin", "startWebView",
            """{"url":"https://example.org/","packageName":"syvitec.selvolio.activity.SelvoLio"}"""))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SelvoLio::class.java.name, started.component!!.className)
        assertEquals("https://example.org/", started.getStringExtra("url"))
        // without a name: WebviewActivity beside the host, which the framework does not hold
        assertEquals("F09 ssyvitec.selvolio.activity.WebviewActivity class is not exists.",
            page.call("AppPlugin", "startWebView", """{"url":"x"}"""))
    }

    @Test
    fun appFinishAsksFirstWhenPopupIsSet() {
        // popup true shows a confirm dialog first. Choosing the negative button answers a failure
        // and leaves the activity running; popup false finishes the activity at once.
        val id = page.exec("AppPlugin", "appFinish", """{"popup":true}""")
        assertEquals("Do you want to exit?", message())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals("F09 sApplication Finish Canceled.", page.answer(id))
        assertFalse(activity.isFinishing)

        assertEquals("S01 sOK", page.call("AppPlugin", "appFinish", """{"popup":false}"""))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appResetDeletesTheDownloadedResourcesAndFinishes() {
        // appReset runs on a separate host activity from PageBridge.startMain, and its storage
        // path is under that host's files directory.
        val host = PageBridge.startMain().get()
        val hostPage = PageBridge(host)
        // The storage path ends in a slash. index.html and engineVersion are set up so the reset
        // has both a file tree and a preference to clear.
        HybridData.storagePath = host.filesDir.absolutePath + "/www/"
        File(HybridData.storagePath, "index.html").apply { parentFile!!.mkdirs() }.writeText("page")
        host.setStringSharedPreference("hybridData", "engineVersion", "1.0")

        // The answer only reports that the reset started, yet by the time call returns the
        // directory is deleted, engineVersion is empty and the host is finishing.
        assertEquals("S01 sapp reset start.", hostPage.call("AppPlugin", "appReset", """{"popup":false}"""))
        assertFalse(File(HybridData.storagePath).exists())
        assertEquals("", host.getStringSharedPreference("hybridData", "engineVersion", ""))
        assertTrue(host.isFinishing)
    }

    @Test
    fun appVersionAndDeviceTypeAnswerFromThePackageAndScreen() {
        // The version name and code come from the test package. On the default Robolectric screen
        // the device type answers phone.
        assertEquals("""S01 {"version":"1.0","versionCode":"1"}""", page.call("AppPlugin", "appVersion"))
        assertEquals("""S01 {"type":"phone"}""", page.call("AppPlugin", "checkDeviceType"))
        // An unknown action fails, and the failure echoes the action name after "::".
        assertEquals("F09 sAction is not defined. :: action = nothing", page.call("AppPlugin", "nothing"))
    }

    @Test
    fun screenCaptureSavesTheScreenInTheAppsFiles() {
        // type 0 with allView true writes a file under filesDir/ScreenCapture/ and answers its
        // absolute path after "S01 s".
        val answer = page.call("AppPlugin", "screenCapture", """{"type":0,"allView":true}""")!!
        assertTrue(answer, answer.startsWith("S01 s" + activity.filesDir.absolutePath + "/ScreenCapture/"))
        assertTrue(File(answer.removePrefix("S01 s")).length() > 0)

        // to the album: a MediaStore entry whose MIME type is that of the JPEG written to it
        val media = shadowOf(activity.contentResolver).apply { setNextDatabaseIdForInserts(0) } // the next entry is 1
        // registerOutputStream sends writes to the content URI ending in /1 into this buffer, so
        // the bytes the plugin writes can be read back.
        val jpeg = ByteArrayOutputStream().also { media.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), it) }
        assertEquals("S01 s${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1",
            page.call("AppPlugin", "screenCapture", """{"type":0,"allView":true,"saveAlbum":true}"""))
        // There must be exactly one MediaStore insert, with image/jpeg as its MIME type. The first
        // two bytes written must be ffd8, the JPEG start-of-image marker.
        assertEquals("image/jpeg", media.insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertEquals("ffd8", "%02x%02x".format(jpeg.toByteArray()[0], jpeg.toByteArray()[1]))
    }

    @Test
    fun screenCaptureDrawsTheViewsOnTheMainThread() {
        // Records the thread of every onDraw call on an extra 10x10 view added to the activity's
        // content.
        val drawnOn = ArrayList<Thread>()
        activity.addContentView(object : View(activity) {
            override fun onDraw(canvas: Canvas) { drawnOn.add(Thread.currentThread()) }
        }, ViewGroup.LayoutParams(10, 10))
        // The first layout and draw pass runs here and is then cleared, so only draws caused by
        // the capture are left.
        PageBridge.idle()
        drawnOn.clear()

        // type 1 must also succeed. The capture must cause at least one draw, and every draw must
        // happen on the main looper's thread.
        val answer = page.call("AppPlugin", "screenCapture", """{"type":1,"allView":true}""")!!
        assertTrue(answer, answer.startsWith("S01 s"))
        assertTrue(drawnOn.toString(), drawnOn.isNotEmpty() && drawnOn.all { it == Looper.getMainLooper().thread })
    }
}
