/*
 * Checks ContentsPlugin's fileDownload, filePick and imagePick actions through PageBridge in a
 * Robolectric SelvoLio activity. Most downloads come from a local UpdateServer, started once per
 * class on a free port, which serves UpdateServer.DEFAULT_CONTENT; each saved file is compared
 * byte for byte with the served one. One test uses a JDK HttpServer to send a Content-Disposition
 * header. The picking tests follow the intent chain by hand: each screen the plugin starts is
 * built from its intent and made to answer, and its result is passed back so that page.answer(id)
 * gives the reply. RxJava scheduler hooks set for imagePick are reset after every test.
 */
package selvolio.plugin.contents

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.gun0912.tedonactivityresult.ProxyActivity
import com.sun.net.httpserver.HttpServer
import com.gun0912.tedpermission.TedPermissionActivity
import com.gun0912.tedpermission.provider.TedPermissionProvider
import gun0912.tedimagepicker.R
import gun0912.tedimagepicker.TedImagePickerActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import selvolio.stub.UpdateServer
import syvitec.filepicker.FilePickerActivity
import syvitec.selvolio.activity.SelvoLio
import syvitec.selvolio.plugin.PageBridge
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.regex.Pattern

/** ContentsPlugin's downloads (from the update server stand-in), file and image picking, as a page calls them. */
@RunWith(RobolectricTestRunner::class)
class ContentsPluginTest {
    private lateinit var activity: SelvoLio
    private lateinit var page: PageBridge

    companion object {
        /**
         * Shared by every test in the class; it holds the port the server actually bound.
         */
        private var port = 0
        /**
         * The root of the files the server serves; tests also read it directly to compare
         * downloads.
         */
        private val content = File(UpdateServer.DEFAULT_CONTENT)

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 lets the server pick any free port, and the bound port is returned.
            port = UpdateServer.start(0, content)
        }

        @AfterClass @JvmStatic
        fun stopServer() = UpdateServer.stop()
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(SelvoLio::class.java).setup().get()
        page = PageBridge(activity)
    }

    @Test
    fun getDownloadSavesTheServedFileUnderItsName() {
        // without a requestType the download is a GET
        assertEquals("S01 sOK", page.call("ContentsPlugin", "fileDownload",
            """{"url":"http://127.0.0.1:$port/js/app.js","progress":true}"""))
        // With no fileName or location, the file keeps the name from its URL and is saved in the
        // app's external Downloads directory.
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.js")
        assertArrayEquals(File(content, "js/app.js").readBytes(), saved.readBytes())

        // fileName renames the saved file. location puts it under that folder of external storage
        // instead of the app's Downloads directory.
        assertEquals("S01 sOK", page.call("ContentsPlugin", "fileDownload",
            """{"url":"http://127.0.0.1:$port/css/app.css","requestType":"get","fileName":"style.css","location":"Docs"}"""))
        assertArrayEquals(File(content, "css/app.css").readBytes(),
            File(Environment.getExternalStorageDirectory(), "Docs/style.css").readBytes())

        // A path the server does not have fails with the 404 status in the message. A request with
        // no url is refused before any download.
        val missing = page.call("ContentsPlugin", "fileDownload", """{"url":"http://127.0.0.1:$port/none.txt","requestType":"get"}""")!!
        assertTrue(missing, missing.startsWith("F09 s") && missing.contains("404"))
        assertEquals("F09 surl is not defined.", page.call("ContentsPlugin", "fileDownload", "{}"))
    }

    @Test
    fun postDownloadSavesTheAnswerToTheRequest() {
        // POST mode needs a fileName; without one the request is refused.
        assertEquals("F09 sFile name should be defined in Post Download Mode.", page.call("ContentsPlugin", "fileDownload",
            """{"url":"http://127.0.0.1:$port/selvolio","requestType":"post"}"""))

        // The data object goes with the POST, and the saved answer must contain a
        // refreshUpdateHashTable entry that starts with /css/app.css.
        assertEquals("S01 sOK", page.call("ContentsPlugin", "fileDownload",
            """{"url":"http://127.0.0.1:$port/selvolio","requestType":"post","fileName":"iau.json",
               "data":{"method":"iauinfo","refreshUpdate":true}}"""))
        // POST downloads are saved in the public Downloads directory, not in the app's own.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "iau.json")
        assertTrue(saved.readText(), saved.readText().contains("\"refreshUpdateHashTable\":\"/css/app.css,"))
    }

    @Test
    fun downloadTakesTheQuotedFileNameAndPostsWithoutData() {
        // a server that names its file as servers usually do: filename="..."
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every request to /report, GET or POST, gets the same four bytes and a quoted file
            // name that contains a space.
            createContext("/report") {
                it.responseHeaders.add("Content-Disposition", "attachment; filename=\"report 1.pdf\"")
                // The content length 4 matches the body written next.
                it.sendResponseHeaders(200, 4)
                it.responseBody.use { body -> body.write("%PDF".toByteArray()) }
            }
            start()
        }
        try {
            val url = "http://127.0.0.1:${server.address.port}/report"
            // With no fileName, the name comes from Content-Disposition, with the quotes removed
            // and the space kept.
            assertEquals("S01 sOK", page.call("ContentsPlugin", "fileDownload", """{"url":"$url"}"""))
            assertEquals("%PDF", File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "report 1.pdf").readText())

            // A POST with a fileName but no data field still succeeds and saves the file as r.pdf.
            assertEquals("S01 sOK", page.call("ContentsPlugin", "fileDownload",
                """{"url":"$url","requestType":"post","fileName":"r.pdf"}"""))
            assertEquals("%PDF", File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "r.pdf").readText())
        } finally {
            // A delay of 0 stops the server at once, and the finally block makes sure it stops
            // even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun filePickStartsThePickerAndAnswersTheChosenPaths() {
        // extension lists pdf and .txt, one with a dot and one without. start is relative to
        // external storage; the picker receives the absolute path and a compiled Pattern as
        // extras.
        val id = page.exec("ContentsPlugin", "filePick", """{"multiselect":true,"extension":"pdf,.txt","start":"Docs","maxcount":2}""")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FilePickerActivity::class.java.name, started.intent.component!!.className)
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/Docs", started.intent.getStringExtra("path"))
        val filter = started.intent.getSerializableExtra("filter") as Pattern
        // The filter matches both listed extensions, whichever spelling was used, and rejects
        // others.
        assertTrue(filter.matcher("a.pdf").find() && filter.matcher("b.txt").find() && !filter.matcher("c.png").find())

        // The picker's result is passed back under result_file_path, and the plugin joins the
        // paths with "@,#".
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("result_file_path", arrayOf("/sdcard/Docs/a.pdf", "/sdcard/Docs/b.txt")))
        assertEquals("S01 s/sdcard/Docs/a.pdf@,#/sdcard/Docs/b.txt", page.answer(id))

        // With no arguments and a cancelled result that has no data, the answer is the cancel
        // failure.
        val cancelled = page.exec("ContentsPlugin", "filePick", "{}")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("F09 sfile picker canceled.", page.answer(cancelled))
    }

    /**
     * imagePick as the page calls it: TedImagePicker asks for the photos permission (granted) on its permission
     * screen, then starts its picker through TedOnActivityResult's screen; the picker screen lists MediaStore's
     * photos, [pick] chooses on it, and its answer goes back through that screen.
     */
    private fun imagePick(args: String, pick: (TedImagePickerActivity) -> Unit): String? {
        // READ_MEDIA_IMAGES is granted before the call, so the permission screen finds it already
        // granted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val id = page.exec("ContentsPlugin", "imagePick", args)
        // The permission screen's intent is taken from the application's started activities, not
        // from the activity's.
        Robolectric.buildActivity(TedPermissionActivity::class.java, shadowOf(activity.application).nextStartedActivity).setup()
        // The proxy screen is started from the activity. It then starts the picker for a result,
        // and that intent is used to build the picker screen.
        val proxy = Robolectric.buildActivity(ProxyActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val started = shadowOf(proxy).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(TedImagePickerActivity::class.java, started).setup().get()
        pick(picker)
        // The pick must finish the picker screen; its result code and intent are only read after
        // that.
        assertTrue(picker.isFinishing)
        // Passing the picker's result to the proxy is what lets the plugin answer the call with
        // this id.
        shadowOf(proxy).receiveResult(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        return page.answer(id)
    }

    /**
     * Gives the item view at a list position in the picker's media RecyclerView; the !! fails the
     * test if that position is not laid out.
     */
    private fun TedImagePickerActivity.photo(position: Int) =
        findViewById<RecyclerView>(R.id.rv_media).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun imagePickAnswersThePickedImagesOrTheCancel() {
        // created at the app's start on a device, from the manifest; Robolectric leaves that to the test
        Robolectric.setupContentProvider(TedPermissionProvider::class.java)
        // the picker loads the media on RxJava's io threads; here on the calling thread
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // two photos in MediaStore, each a PNG n pixels wide, the second newer: the picker lists it first
        val photos = (1..2).map { n ->
            activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                // DISPLAY_NAME and SIZE are set when the row is inserted. DATE_ADDED is then set
                // to n, which orders the list newest first: the 2-pixel photo is at position 0 and
                // the 1-pixel photo at 1.
                put(MediaStore.Images.Media.DISPLAY_NAME, "$n.png"); put(MediaStore.Images.Media.SIZE, 100) })!!.also {
                activity.contentResolver.update(it, ContentValues().apply { put(MediaStore.Images.Media.DATE_ADDED, n) }, null, null)
                // Each URI reads as a PNG n pixels wide and 3 high, so the decoded width tells the
                // two photos apart.
                shadowOf(activity.contentResolver).registerInputStream(it, ByteArrayOutputStream().also { png ->
                    Bitmap.createBitmap(n, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png) }.toByteArray().inputStream())
            }
        }
        // type 1 with one pick answers the chosen content URI in brackets. Position 1 holds the
        // older photo, photos[0].
        assertEquals("S01 s[${photos[0]}]", imagePick("""{"type":1}""") { it.photo(1).performClick() })

        // several, each as base64 of its image, joined by @,#
        val answer = imagePick("""{"multiselect":true}""") {
            // Picks the older photo, then the newer one, then presses done. The answer keeps that
            // order, so the widths come back as 1 then 2.
            it.photo(1).performClick(); it.photo(0).performClick(); it.findViewById<View>(R.id.view_done_top).performClick() }!!
        // Each part has the "data:image/png;base64, " prefix, with a space after the comma, which
        // is removed before decoding.
        val images = answer.removePrefix("S01 s").split("@,#").map { Base64.decode(it.removePrefix("data:image/png;base64, "), Base64.DEFAULT) }
        assertEquals(listOf(1, 2), images.map { BitmapFactory.decodeByteArray(it, 0, it.size).width })

        // Back on the picker screen finishes it with no pick, and that answers the cancel failure.
        assertEquals("F09 sphoto picker canceled.", imagePick("{}") { it.onBackPressed() })
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()
}
