/*
 * Runs the main activity's in-app update end to end against a local update server. The companion
 * starts the server once for the class, and withServed can point it at a temporary folder. setUp
 * starts a fresh activity for each test. configure writes HybridConfig and HybridData as a
 * hybridconfig answer would, and the test grants storage and calls the permission step and the
 * update start directly. Progress is followed through updateFinished, the latest dialog and files
 * under HybridData.storagePath, which are compared with the served files by SHA-1. recordMessages
 * swaps the update's handler for a recorder, so single tasks can run on their own.
 */
package syvitec.selvolio.plugin.inappupdate

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity.Companion.invokeCheckPermissions
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity.Companion.invokeStartInAppUpdate
import dmax.dialog.SpotsDialog
import org.apache.commons.io.FileUtils
import org.json.JSONArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import selvolio.stub.UpdateServer
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.HybridResponse
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.plugin.PageBridge
import syvitec.selvolio.plugin.PageBridge.Companion.waitFor
import syvitec.selvolio.update.LocalEngineUpdateTask
import syvitec.selvolio.update.ResourceRefreshTask
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest

/**
 * The in-app update from start to finish against the update server stand-in, which refuses both
 * licence checks: the runs begin behind them, with the state that a licensed answer sets.
 */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateTest {
    private lateinit var controller: ActivityController<ShinhanChinaMainActivity>
    private lateinit var host: ShinhanChinaMainActivity

    @get:Rule
    val tmp = TemporaryFolder()

    companion object {
        private val content = File(UpdateServer.DEFAULT_CONTENT)

        @BeforeClass @JvmStatic
        fun startServer() {
            // the port that the app's server list (SelvoLioConfig_Server) names
            UpdateServer.start(UpdateServer.DEFAULT_PORT, content)
        }

        @AfterClass @JvmStatic
        fun stopServer() = UpdateServer.stop()

        // Each byte is formatted as two lowercase hex digits, negative bytes included, so a digest
        // is always 40 characters. Equal strings mean the files' bytes match.
        fun sha1(file: File): String =
            MessageDigest.getInstance("SHA-1").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    }

    @Before
    fun setUp() {
        // Both shared fields are cleared before the start, so this test's update does not run with
        // a handler or helper that an earlier test left in HybridData.
        HybridData.inAppUpdateHandler = null
        HybridData.dbHelper = null
        controller = PageBridge.startMain()
        host = controller.get()
    }

    /** HybridConfig as InAppUpdate sets it from a hybridconfig answer (resources all local), with the policies named. */
    private fun configure(frameworkType: String, inAppUpdateType: String, vararg policies: String) {
        // Every field is set on each call, so a test does not depend on what an earlier test left
        // in these shared objects.
        HybridConfig.appId = "selvolio.bank"
        HybridConfig.serverUrl = "http://127.0.0.1:${UpdateServer.DEFAULT_PORT}"
        HybridConfig.serverType = "selvolio"
        HybridConfig.frameworkType = frameworkType
        HybridConfig.storageType = "I"
        // Each policy flag is on only when its name is among the arguments. For example,
        // configure("general", "native", "refresh") turns refresh on and leaves custom, local,
        // direct, security and permission off.
        HybridConfig.refreshUpdatePolicy = "refresh" in policies
        HybridConfig.customUpdatePolicy = "custom" in policies
        HybridConfig.customUpdateURL = "/hybridEngine/template_android.zip"
        HybridConfig.localUpdatePolicy = "local" in policies
        HybridConfig.directDownloadPolicy = "direct" in policies
        HybridConfig.securityPolicy = "security" in policies
        HybridConfig.showPermission = "permission" in policies
        HybridConfig.inAppUpdateType = inAppUpdateType
        // With the local target the native screen's images are not downloaded. The image tests
        // switch the target to server after calling configure.
        HybridConfig.inAppUpdateTarget = "local"
        HybridConfig.inAppUpdateCopyrightText = "(c) Bank"
        HybridConfig.inAppUpdateCopyrightTextColor = "202020"
        HybridConfig.inAppUpdateCopyrightTextSize = "12"
        HybridConfig.resourceLocationBase = "local"
        HybridConfig.resourceLocationEnginePath = "/websquare/"
        HybridConfig.resourceLocationHybridJSPath = "/"
        HybridData.resourceLocationIsLocal = true
        HybridData.resourceLocationEngineIsLocal = true
        HybridData.resourceLocationHybridJSIsLocal = true
        HybridData.resourceLocationRemoteOnly = false
        HybridData.localReourceCopyExec = false
        HybridData.resourceLocationExceptionTable = ArrayList()
        HybridData.resourceLocationExceptionFilter = ArrayList()
    }

    /** Grants the permissions that the app holds essential: storage, and one the app adds under a hidden name. */
    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(*ReflectionHelpers.getField<ArrayList<String>>(host, "essentialPermissionStrArr").toTypedArray())

    private fun dialog() = ShadowDialog.getLatestDialog()

    private fun assertServed(served: String, stored: String = served, folder: File = content) =
        assertEquals(served, sha1(File(folder, served)), sha1(File(HybridData.storagePath, stored)))

    /** Serves a copy of the content (or only what the test writes) while the block runs. */
    private fun withServed(copy: Boolean, block: (File) -> Unit) {
        // The folder comes from TemporaryFolder, which removes it after the test. The server
        // restarts on the same port over it, and the finally block points the server back at the
        // normal content even when the block fails.
        val served = tmp.newFolder("content")
        if (copy) FileUtils.copyDirectory(content, served)
        UpdateServer.start(UpdateServer.DEFAULT_PORT, served)
        try {
            block(served)
        } finally {
            UpdateServer.start(UpdateServer.DEFAULT_PORT, content)
        }
    }

    /**
     * The app's permission step, then the update start that its rooting check makes when the check passes: the
     * check's engine refuses its licence here, so the update begins behind it.
     */
    private fun startUpdate(activity: ShinhanChinaMainActivity) {
        invokeCheckPermissions(activity)
        invokeStartInAppUpdate(activity)
    }

    /** Puts a handler in the update's place that keeps each message's what and TaskResult flag. */
    private fun recordMessages(): MutableList<Pair<Int, Boolean?>> {
        val got = mutableListOf<Pair<Int, Boolean?>>()
        // The recorder runs on the main looper, so messages are only recorded while the test runs
        // the looper, for example inside waitFor.
        HybridData.inAppUpdateHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // A message without a TaskResult is recorded with a null flag.
                got += msg.what to (msg.obj as? TaskResult)?.result
            }
        }
        return got
    }

    /** The next start of the app, on the same storage. */
    private fun nextStart(): ShinhanChinaMainActivity {
        val next = PageBridge.startMain().get()
        // The second activity's update is awaited here, so callers check files only after the
        // second run has finished.
        startUpdate(next)
        assertTrue(waitFor { next.updateFinished })
        return next
    }

    @Test
    fun hybridConfigLicenceRefusalShowsTheInvalidLicenceDialog() {
        // initConfig asks the server for the hybridconfig. The refusal ends in this dialog, and
        // configLoaded stays false.
        ReflectionHelpers.callInstanceMethod<Any>(host, "initConfig")
        assertTrue(waitFor { dialog() is AlertDialog })
        assertEquals("The server could not be reached.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(host.configLoaded)
        assertEquals("http://127.0.0.1:18080", HybridConfig.serverUrl)
        (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog must end the activity.
        assertTrue(waitFor { host.isFinishing })
    }

    @Test
    fun debugBuildAsksTheServerChosenFromItsList() {
        // With the debuggable flag set and appId and serverUrl emptied, initConfig shows the list
        // of servers to choose from instead of asking one straight away.
        host.applicationContext.applicationInfo.flags = host.applicationContext.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        HybridConfig.appId = ""
        HybridConfig.serverUrl = ""
        ReflectionHelpers.callInstanceMethod<Any>(host, "initConfig")

        // SelvoLioConfig_Server's two entries, a row each
        val list = host.getViewByIdName("select_server_list") as RecyclerView
        assertTrue(waitFor { list.childCount == 2 })
        fun row(position: Int, id: Int) = list.getChildAt(position).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Release", "Development"), (0..1).map { row(it, R.id.select_server_list_title) })
        assertEquals("AppID = selvolio.bank.dev", row(1, R.id.select_server_list_appID))
        // Tapping the second row copies that entry's appId and URL into HybridConfig and sends the
        // hybridconfig request there.
        list.getChildAt(1).performClick()

        // the chosen server is asked for the hybridconfig, which it refuses: the invalid-licence dialog
        assertEquals("selvolio.bank.dev", HybridConfig.appId)
        assertEquals("http://127.0.0.1:18080", HybridConfig.serverUrl)
        assertTrue(waitFor { dialog() is AlertDialog })
        assertEquals("The server could not be reached.", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(host.configLoaded)
    }

    @Test
    fun websquareUpdateRunsBehindTheEngineLicenceCheck() {
        // The first argument selects the engine framework, which makes the update use the handler
        // class checked below. The native update type shows the native screen.
        configure("websquare", "native", "refresh", "custom")
        grantStorage()
        startUpdate(host)
        assertTrue(HybridData.inAppUpdateHandler is WebSquareInAppUpdateHandler)

        // the native update screen, then the bundled zip, then the engine licence check, which is refused
        assertTrue(waitFor { dialog() is AlertDialog })
        assertFalse(host.updateFinished)
        assertEquals("(c) Bank", host.getViewByIdName("inappupdate_copyright").let { (it as TextView).text.toString() })
        // The bundled zip has been copied by the time the licence error shows: the stored
        // hybrid_index.html matches the app's own copy byte for byte.
        assertEquals(sha1(File("src/main/www/hybrid_index.html")), sha1(File(HybridData.storagePath, "hybrid_index.html")))
        assertEquals("Error : F007", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog().dismiss()

        // behind the check: the state that a licensed server's checkInAppUpdate answer sets
        val request = Gson().toJson(HybridResponse.RequestBody(HybridData.timestamp, HybridData.patchNumber, HybridData.appId,
            "checkInAppUpdate", HybridData.hybridVersion, HybridData.currentEngineVersion, HybridConfig.securityPolicy))
        val answer = JSONArray(UpdateServer.inAppUpdateAnswer(request))
        HybridResponse.responseHeader = Gson().fromJson(answer.get(0).toString(), HybridResponse.ResponseHeader::class.java)
        HybridResponse.responseBody = Gson().fromJson(answer.get(1).toString(), HybridResponse.ResponseBody::class.java)
        // A true TaskResult under what 1 is posted to the handler, and the update then continues
        // with the response fields just set.
        HybridData.inAppUpdateHandler!!.sendMessage(Message.obtain(null, 1, TaskResult(true, null)))

        // engine, engine scripts, refresh and custom update from the server, then finished
        assertTrue(waitFor { host.updateFinished })
        // The stored engineVersion comes from the answer: 5.0_1.2001, which is also the prefix of
        // the served engine folder checked below.
        assertEquals("5.0_1.2001", host.getStringSharedPreference("hybridData", "engineVersion", ""))
        // Engine files are served under one name and stored under websquare/ under another, e.g.
        // javascriptHybrid.wq becomes websquare/HybridPluginAll.js.
        for ((served, stored) in listOf("5.0_1.2001_hybrid_android/websquare.html" to "websquare.html",
                "5.0_1.2001_hybrid_android/config.xml" to "config.xml", "javascriptHybrid.wq" to "HybridPluginAll.js",
                "javascriptHybridOthers.wq" to "HybridPluginAll_ui_4.js", "template_android/custom.js" to "custom.js"))
            assertServed("hybridEngine/$served", "websquare/$stored")
        // The refresh stores the four app files at the same relative paths they are served under.
        for (file in listOf("index.html", "css/app.css", "js/app.js", "secure/account.html")) assertServed(file)
    }

    @Test
    fun updateAsksForPermissionsThenRunsFromTheUpdatePage() {
        // The web update type, with every policy but custom on.
        configure("general", "web", "refresh", "local", "direct", "security", "permission")
        invokeCheckPermissions(host)

        // the framework's permission screen; its proceed also asks for the app's own permission, named by a
        // hidden string (""), so the test answers the storage request as the system would: the screen hides
        // and the update starts
        assertTrue(waitFor { host.getViewByIdName("permission_proceed") != null })
        grantStorage()
        host.onRequestPermissionsResult(55654, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(waitFor { host.getViewByIdName("permission_proceed") == null })
        invokeStartInAppUpdate(host) // behind the rooting check's refused licence

        // the bundled zip is copied under the copying dialog, then the update page loads
        val updatePage = "file://${HybridData.storagePath}hybrid_index.html"
        assertTrue(waitFor { shadowOf(host.mainWebview).lastLoadedUrl == updatePage })
        // The copying dialog must have been shown at some point, and its last instance must be
        // closed by the time the page loads.
        assertTrue(ShadowDialog.getShownDialogs().any { it is SpotsDialog })
        assertFalse(ShadowDialog.getShownDialogs().last { it is SpotsDialog }.isShowing)

        // the page's callIAUPlugin: direct downloads, local resources, refresh and security rules
        val page = PageBridge(host, updatePage)
        // iauinit runs the whole update before answering, so it gets 30 s instead of the default
        // 10. updateFinished already holds when the answer arrives.
        assertEquals("S01 sOK", page.answer(page.exec("IAUPlugin", "iauinit"), 30_000))
        assertTrue(host.updateFinished)
        for (file in listOf("index.html", "css/app.css", "js/app.js", "secure/account.html")) assertServed(file)
        controller.destroy()
        // securityPolicy is turned off again for tests that do not call configure.
        HybridConfig.securityPolicy = false
    }

    @Test
    fun nextStartFetchesOnlyChangedOrMissingFiles() = withServed(copy = true) { served ->
        configure("general", "native", "refresh")
        grantStorage()
        startUpdate(host)
        assertTrue(waitFor { host.updateFinished })
        // This sets up three cases for the next start: index.html changed only locally,
        // css/app.css removed locally, and js/app.js changed only on the server.
        val index = File(HybridData.storagePath, "index.html").apply { writeText("kept: unchanged on the server") }
        File(HybridData.storagePath, "css/app.css").delete()
        File(served, "js/app.js").appendText("// changed\n")

        // the next start compares the new table with the stored one, file by file
        nextStart()
        assertServed("js/app.js", folder = served)
        assertServed("css/app.css", folder = served)
        // The locally edited index.html is kept, because its served copy did not change.
        assertEquals("kept: unchanged on the server", index.readText())
    }

    @Test
    fun nativeUpdateScreenDownloadsItsImagesAgainOnlyWhenChanged() = withServed(copy = false) { served ->
        val images = listOf("img/portrait.png", "img/landscape.png", "img/progress.png")
        // Only the three images are served, each with its own text as its body.
        for (image in images) File(served, image).apply { parentFile!!.mkdirs() }.writeText("image $image")
        configure("general", "native")
        HybridConfig.inAppUpdateTarget = "server"
        HybridConfig.inAppUpdateBackgroundPortraitImage = "/" + images[0]
        HybridConfig.inAppUpdateBackgroundLandscapeImage = "/" + images[1]
        HybridConfig.inAppUpdateProgressImage = "/" + images[2]
        grantStorage()
        startUpdate(host)
        assertTrue(waitFor { host.updateFinished })
        for (image in images) assertServed(image, folder = served)
        // The preference keyed by the image's path holds the quoted SHA-1 of the served file.
        assertEquals("\"${sha1(File(served, images[0]))}\"", host.getStringSharedPreference("hybridData", "/" + images[0], ""))

        // next start: a changed image is fetched again, an unchanged one is answered 304 and kept
        File(served, images[1]).writeText("new landscape")
        // progress.png is rewritten only locally, and its served copy stays unchanged, so the
        // local text must survive the next start.
        val progress = File(HybridData.storagePath, images[2]).apply { writeText("kept") }
        nextStart()
        assertServed(images[1], folder = served)
        assertEquals("kept", progress.readText())
    }

    @Test
    fun nativeUpdateScreenGoesOnWhenAnImageCannotBeDownloaded() = withServed(copy = false) { served ->
        File(served, "img/portrait.png").apply { parentFile!!.mkdirs() }.writeText("portrait")
        configure("general", "native")
        HybridConfig.inAppUpdateTarget = "server"
        HybridConfig.inAppUpdateBackgroundPortraitImage = "/img/portrait.png"
        // The landscape and progress images are not served. The run must still finish, and the one
        // existing image must be stored.
        HybridConfig.inAppUpdateBackgroundLandscapeImage = "/img/missing.png"
        HybridConfig.inAppUpdateProgressImage = "/img/progress.png"
        grantStorage()
        startUpdate(host)
        // two images answer 404: the screen goes on with what it has
        assertTrue(waitFor { host.updateFinished })
        assertServed("img/portrait.png", folder = served)
    }

    @Test
    fun retriedUpdateWaitsForItsOwnSecurityCheck() {
        configure("general", "native", "refresh", "security")
        grantStorage()
        startUpdate(host)
        assertTrue(waitFor { host.updateFinished })
        // handleMessage is called directly rather than through the looper, so each message is
        // handled at once and in the written order.
        val handler = HybridData.inAppUpdateHandler!!

        // a run whose security check completes and whose refresh fails
        handler.handleMessage(Message.obtain(null, 23, TaskResult(true, null)))
        handler.handleMessage(Message.obtain(null, 8, TaskResult(false, null)))
        // updateFinished is reset so that the retry's own finish can be seen.
        host.updateFinished = false

        // the retry: its refresh reports before its own security check
        handler.handleMessage(Message.obtain(null, 0))
        handler.handleMessage(Message.obtain(null, 8, TaskResult(true, null)))
        // Right after the retry's refresh reports, the run must not be finished: the earlier run's
        // completed security check does not count. The finish comes only once waitFor runs the
        // looper.
        assertFalse(host.updateFinished)
        assertTrue(waitFor { host.updateFinished })
        // Turned off again for tests that do not call configure.
        HybridConfig.securityPolicy = false
    }

    @Test
    fun remoteEngineUpdateWithEveryPolicyOffFinishes() {
        configure("websquare", "native")
        // Here the engine is fetched from the server rather than taken from the app, with every
        // policy off.
        HybridData.resourceLocationEngineIsLocal = false
        grantStorage()
        startUpdate(host)
        assertTrue(waitFor { host.updateFinished })
    }

    @Test
    fun engineUpdateFromTheAppReportsEachScriptUnderItsOwnStage() = withServed(copy = true) { served ->
        File(served, "hybridEngine/javascriptHybridOthers.wq").delete()
        HybridConfig.serverUrl = "http://127.0.0.1:${UpdateServer.DEFAULT_PORT}"
        // A fresh storage folder keeps this task's output apart from other tests' files. A
        // separator is appended to match how storagePath is used.
        HybridData.storagePath = tmp.newFolder("storage").path + File.separator
        val got = recordMessages()

        // The task runs on the thread pool. Its messages reach the recorder only while waitFor
        // runs the main looper.
        LocalEngineUpdateTask(WeakReference(host)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // no engine zip is bundled (4 fails); HybridPluginAll.js comes from the server (21), the other script is missing (22 fails)
        assertTrue(waitFor { got.size >= 3 })
        // The results are compared as a set, so the order of the three messages is not checked.
        assertEquals(setOf(4 to false, 21 to true, 22 to false), got.toSet())
        assertServed("hybridEngine/javascriptHybrid.wq", "websquare/HybridPluginAll.js", served)
    }

    @Test
    fun refreshTableLineWithoutAHashIsSkipped() {
        HybridConfig.serverUrl = "http://127.0.0.1:${UpdateServer.DEFAULT_PORT}"
        HybridData.storagePath = tmp.newFolder("storage").path + File.separator
        HybridData.localReourceCopyExec = false
        // The first line is a path with the hash 0. The second line has no comma and must be
        // skipped. Storage is empty, so index.html is fetched.
        HybridData.refreshTableString = "/index.html,0\nnot a table line"
        val got = recordMessages()

        ResourceRefreshTask(WeakReference(host)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        assertTrue(waitFor { got.isNotEmpty() })
        // The run reports exactly one message, what 8 with a true result, so the bad line neither
        // fails the refresh nor adds a message.
        assertEquals(listOf(8 to true), got)
        assertServed("index.html")
    }
}
