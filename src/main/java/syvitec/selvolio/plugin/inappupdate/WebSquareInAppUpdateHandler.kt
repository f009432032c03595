/*
 * Drives the in-app update as a message-driven state machine. Background tasks post a TaskResult
 * under their own what code, and the matching case sets a stage flag and calls advanceProgress.
 * advanceProgress moves the web progress bar one stage at a time. Once every flag is set, it
 * starts CustomUpdateTask or posts what 9, which answers the plugin and reports the finish to the
 * activity. The flags, progressStep and the progress timer are changed only from handleMessage. A
 * run starts with what 0, which carries the plugin's CallbackContext. On a local engine the
 * check-in request goes out first and the run continues in what 1, while failures from every step
 * converge on what 200.
 */
package syvitec.selvolio.plugin.inappupdate

import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask.THREAD_POOL_EXECUTOR
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat

import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import dmax.dialog.SpotsDialog

import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.AppIdError
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.DoDownload
import syvitec.selvolio.model.DownloadAndUnzip
import syvitec.selvolio.model.CopyAssetFiles
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.HybridResponse
import syvitec.selvolio.model.Progress
import syvitec.selvolio.model.RefreshUpdateModel
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.model.Unzip
import syvitec.selvolio.model.UnzipStream
import syvitec.selvolio.model.WebviewStatus
import syvitec.selvolio.model.WriteFileFromByteArr
import syvitec.selvolio.update.AssetZipExtractTask
import syvitec.selvolio.update.CustomUpdateTask
import syvitec.selvolio.update.DirectDownloadLoadTask
import syvitec.selvolio.update.ExpiredFileCleaner
import syvitec.selvolio.update.InAppUpdateImageTask
import syvitec.selvolio.update.LocalEngineUpdateTask
import syvitec.selvolio.update.LocalResourceTask
import syvitec.selvolio.update.ProgressTimerTask
import syvitec.selvolio.update.RefreshUpdateTask
import syvitec.selvolio.update.ResourceRefreshTask
import syvitec.selvolio.update.ServerEngineUpdateTask
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import syvitec.selvolio.value.Constant
import syvitec.selvolio.view.LayoutView

import java.io.File
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap

import org.apache.commons.io.FileUtils
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Handler() binds to the Looper of the creating thread, so every case below runs there. Codes 0–23
 * drive the update steps, 100–108 drive UI, and 200/201 report errors.
 */
class WebSquareInAppUpdateHandler(weakActivity : WeakReference<InAppUpdate>) : Handler() {
    /**
     * Throws NullPointerException if the activity is already gone at construction. After that the
     * handler holds it strongly.
     */
    private val inAppUpdate : InAppUpdate = weakActivity.get()!!
    /**
     * The plugin call is answered once per run: OK in what 9 or what 19, and ERROR in what 200
     * when a callback is set. Only what 0 with a non-null obj and what 19 replace it.
     */
    private var callbackContext : CallbackContext? = null
    /**
     * Log tag, taken from the runtime class, so a subclass logs under its own name.
     */
    private val className : String = this.javaClass.simpleName
    /**
     * Counts what 7 messages toward HybridData.refreshFileSize. It is reset to 0 by the
     * local-engine start in what 0 and by what 8.
     */
    private var refreshCount : Int = 0
    /**
     * advanceProgress finishes only when all of these stage flags are true, and checkInDone counts
     * only with localUpdatePolicy. Each becomes true in the case that handles its task's reply, or
     * at once when that task will not run. All are cleared together when the finish starts.
     */
    private var engineUpdateDone : Boolean = false
    private var checkInDone : Boolean = false
    private var refreshCheckDone : Boolean = false
    private var tableUpdateDone : Boolean = false
    private var refreshTableDone : Boolean = false
    private var securityCheckDone : Boolean = false
    /**
     * Set by a successful what 14, or at start when the direct-download policy is off.
     */
    private var directDownloadDone : Boolean = false
    /**
     * Spinner shown while assets are extracted in what 5 and dismissed in what 6. It stays null in
     * native mode.
     */
    private var progressDialog: android.app.AlertDialog? = null
    /**
     * Created on the first startProgressTimer call and reused after that. It and the current task
     * are cancelled in what 9.
     */
    private var progressTimer: Timer? = null
    /**
     * The last animated range. Statuses 2 to 4 of startProgressTimer start from the previous
     * progressTo, so the range chains from stage to stage.
     */
    private var progressFrom : Int = 0
    private var progressTo : Int = 0
    private var progressTask : ProgressTimerTask? = null
    /**
     * Set in what 104 or through setWebLayout, and removed and cleared in what 103.
     */
    private var webLayout : LinearLayout? = null
    /**
     * Inflated in what 106 only while null, and removed and cleared in what 107.
     */
    private var permissionView : View? = null
    /**
     * Selects the bar stage advanceProgress shows next. It is set back to 0 only when
     * CustomUpdateTask starts.
     */
    private var progressStep : Int = 0

    /**
     * Each case casts obj to the type its sender posts, so a null or different payload throws on
     * the handler thread. What 0 and what 200 check for null first, and what 201 accepts null.
     */
    override fun handleMessage(msg: Message) {
        val obj : Any? = msg.obj
        when (msg.what) {
            0 -> {
                // A null obj keeps the previous callback. So a native retry through sendWhat(0)
                // still answers the original plugin call.
                if (obj != null) callbackContext = obj as CallbackContext
                // Only the local-engine path clears the flags here. checkInDone, refreshCheckDone
                // and tableUpdateDone keep their values until advanceProgress clears them or a
                // task reports in.
                if (HybridData.resourceLocationEngineIsLocal) {
                    // These flags are cleared because the check-in reply in what 1 decides which
                    // engine and resource tasks run and marks the skipped ones done.
                    engineUpdateDone = false
                    refreshTableDone = false
                    directDownloadDone = false
                    securityCheckDone = false
                    // Restarted so that the what 7 tally counts toward the next refreshFileSize
                    // from zero.
                    refreshCount = 0

                    // The reply is posted as what 1, which continues this path. Apart from the
                    // direct-download task below, no task starts before it.
                    requestCheckInAppUpdate()
                } else {
                    // With a remote engine no engine update runs, so the three engine-stage flags
                    // start as done.
                    engineUpdateDone = true
                    refreshCheckDone = true
                    tableUpdateDone = true

                    refreshTableDone = false
                    securityCheckDone = false
                    // Without the direct-download policy no task reports in, so it counts as done
                    // before advanceProgress below.
                    directDownloadDone = !HybridConfig.directDownloadPolicy

                    // With localUpdatePolicy, checkInDone stays false here and what 20 sets it and
                    // starts the refresh task.
                    if (HybridConfig.localUpdatePolicy) {
                        // Its reply arrives as what 20. Until then checkInDone is false, so the
                        // advanceProgress call below can move the bar to its first stage but
                        // cannot start the finish.
                        val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                        localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                    } else {
                        checkInDone = true
                        // Flags for disabled policies are marked done first, so advanceProgress
                        // never waits on a task that is not started.
                        if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                            if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                            if (!HybridConfig.securityPolicy) securityCheckDone = true
                            // No check-in request is sent on this path, so timeThree is stamped
                            // here. logIntervals measures the engine and IAUInfo intervals from
                            // it.
                            Constant.timers.timeThree = System.currentTimeMillis()
                            // refreshTableDone is later set by what 8 and securityCheckDone by
                            // what 23, and advanceProgress waits on both.
                            val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                            refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                        } else {
                            refreshTableDone = true
                            securityCheckDone = true
                        }
                    }
                    // Only the remote-engine path advances here. The local path waits for the
                    // check-in reply as what 1.
                    advanceProgress()
                }

                // Direct download runs whatever the engine location is. Its completion arrives as
                // what 14.
                if(HybridConfig.directDownloadPolicy) {
                    val directDownloadLoadTask : DirectDownloadLoadTask = DirectDownloadLoadTask(WeakReference(inAppUpdate))
                    directDownloadLoadTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                } else {
                    // On the local path this restores the flag cleared above, so only the policy
                    // decides whether what 14 is awaited.
                    directDownloadDone = true
                }
                // Status 1 animates from 0 to 30 (or to 60 with neither refresh nor local policy).
                startProgressTimer(1)
            }

            1 -> {
                // The check-in reply from requestCheckInAppUpdate. On success
                // HybridResponse.instance holds the parsed header and body that the branches below
                // read.
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    // A new engine is offered when the status is not "same" and a URL is present.
                    // The stored customUpdateEtag is cleared first.
                    if (HybridResponse.instance.responseHeader.engineStatus != "same" && !HybridResponse.instance.responseHeader.engineURL.isBlank()) {
                        inAppUpdate.setStringSharedPreference("hybridData", "customUpdateEtag", "")

                        // Reaching this branch means the server offers an engine. Its version is
                        // cut from the URL's file name and then compared with the bundled or
                        // installed version.
                        val engineUrl : String = HybridResponse.instance.responseHeader.engineURL
                        // Example: for ".../1.2.3_hybrid_android.zip", versionStart points just
                        // past the last slash and versionEnd at the suffix, so the version is
                        // "1.2.3". If the suffix is absent, versionEnd is -1 and substring throws
                        // StringIndexOutOfBoundsException.
                        val versionStart : Int = HybridResponse.instance.responseHeader.engineURL.lastIndexOf("/") + 1
                        val versionEnd : Int = HybridResponse.instance.responseHeader.engineURL.indexOf("_hybrid_android.zip", 0)
                        // what 4 stores this value as engineVersion when execEngineUpdateType is
                        // ENGINE_UPDATE_FROM_SERVER.
                        HybridData.serverEngineVersion = engineUrl.substring(versionStart, versionEnd)

                        Log.d(className, "Engine Update :: Current Version = ${HybridData.currentEngineVersion}")
                        Log.d(className, "Engine Update :: Server Version = ${HybridData.serverEngineVersion}")
                        // execEngineUpdateType 1 means the bundled engine is newer than the
                        // installed one (see requestCheckInAppUpdate). If the bundled version is
                        // the more recent of bundled and server, LocalEngineUpdateTask installs it.
                        // Otherwise ServerEngineUpdateTask fetches the server engine.
                        if (HybridConfig.localUpdatePolicy && HybridData.execEngineUpdateType == Constant.Common.ENGINE_UPDATE_FROM_LOCAL) {
                            // The bundled engine is installed only when getRecentEngineVersion
                            // returns exactly the bundled version string. Any other result sends
                            // the run to the server engine.
                            if (Utility.getRecentEngineVersion(HybridData.localEngineVersion, HybridData.serverEngineVersion) == HybridData.localEngineVersion) {
                                // The engine task and the resource task below start together and
                                // run in parallel on the pool. engineUpdateDone stays false, so
                                // advanceProgress waits for what 4 whichever task finishes first.
                                val localEngineUpdateTask : LocalEngineUpdateTask = LocalEngineUpdateTask(WeakReference(inAppUpdate))
                                localEngineUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)

                                if (HybridConfig.localUpdatePolicy) {
                                    // LocalResourceTask answers as what 20, which sets checkInDone
                                    // and then starts RefreshUpdateTask itself.
                                    val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                                    localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                } else {
                                    if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                        if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                        if (!HybridConfig.securityPolicy) securityCheckDone = true

                                        val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                        refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                    } else {
                                        refreshTableDone = true
                                        securityCheckDone = true
                                    }
                                }
                            } else {
                                // The bundled engine lost the comparison, so the server engine is
                                // downloaded instead, while the resource step that follows is the
                                // same as in the branch above.
                                val engineUpdateTask : ServerEngineUpdateTask = ServerEngineUpdateTask(WeakReference(inAppUpdate))
                                engineUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)

                                if (HybridConfig.localUpdatePolicy) {
                                    val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                                    localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                } else {
                                    if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                        if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                        if (!HybridConfig.securityPolicy) securityCheckDone = true

                                        val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                        refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                    } else {
                                        refreshTableDone = true
                                        securityCheckDone = true
                                    }
                                }
                            }
                        } else if (!HybridData.currentEngineVersion.isBlank()) {
                            // An engine is installed and no bundled install is pending, so the
                            // server engine replaces it only when getRecentEngineVersion returns
                            // the server version.
                            if (Utility.getRecentEngineVersion(HybridData.currentEngineVersion, HybridData.serverEngineVersion) == HybridData.serverEngineVersion) {
                                val engineUpdateTask : ServerEngineUpdateTask = ServerEngineUpdateTask(WeakReference(inAppUpdate))
                                engineUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)

                                if (HybridConfig.localUpdatePolicy) {
                                    val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                                    localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                } else {
                                    if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                        if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                        if (!HybridConfig.securityPolicy) securityCheckDone = true

                                        val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                        refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                    } else {
                                        refreshTableDone = true
                                        securityCheckDone = true
                                    }
                                }
                            } else {
                                // No engine update: type 0 makes what 4 skip writing
                                // engineVersion, and the engine-stage flags count as done.
                                HybridData.execEngineUpdateType = Constant.Common.ENGINE_UPDATE_NONE
                                // Every engine-stage flag is now true, so only the resource,
                                // security and direct-download stages remain.
                                Log.d(className, "Engine Update Next Step!!")
                                engineUpdateDone = true
                                refreshCheckDone = true
                                tableUpdateDone = true

                                // With localUpdatePolicy the finish still waits for what 20 to set
                                // checkInDone, so no advanceProgress call is needed here.
                                if (HybridConfig.localUpdatePolicy) {
                                    val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                                    localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                } else {
                                    if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                        if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                        if (!HybridConfig.securityPolicy) securityCheckDone = true

                                        val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                        refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                    } else {
                                        refreshTableDone = true
                                        securityCheckDone = true

                                        // advanceProgress is called directly only when no refresh
                                        // or security task will report back.
                                        advanceProgress()
                                    }
                                }
                            }
                        } else {
                            // No installed engine and no bundled install: the server engine is
                            // always installed.
                            val engineUpdateTask : ServerEngineUpdateTask = ServerEngineUpdateTask(WeakReference(inAppUpdate))
                            // Neither branch above applied: nothing is installed and the bundle
                            // was not chosen, so the reply's engine is fetched whatever its
                            // version.
                            engineUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)

                            if (HybridConfig.localUpdatePolicy) {
                                val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                                localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            } else {
                                if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                    if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                    if (!HybridConfig.securityPolicy) securityCheckDone = true

                                    val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                    refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                                } else {
                                    refreshTableDone = true
                                    securityCheckDone = true
                                }
                            }
                        }
                    } else if (HybridConfig.localUpdatePolicy && HybridData.execEngineUpdateType == Constant.Common.ENGINE_UPDATE_FROM_LOCAL && HybridData.currentEngineVersion.isBlank()) {
                        // The server offers no new engine, but nothing is installed and
                        // requestCheckInAppUpdate chose the bundled engine, so it is installed
                        // regardless of the server. serverEngineVersion is not updated here, and
                        // what 4 writes localEngineVersion for this type.
                        val localEngineUpdateTask : LocalEngineUpdateTask = LocalEngineUpdateTask(WeakReference(inAppUpdate))
                        localEngineUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)

                        if (HybridConfig.localUpdatePolicy) {
                            val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                            localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                        } else {
                            if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                if (!HybridConfig.securityPolicy) securityCheckDone = true

                                val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            } else {
                                refreshTableDone = true
                                securityCheckDone = true
                            }
                        }
                    } else {
                        // No engine is offered and none needs installing from the bundle. The
                        // engine stages count as done and only the resource steps remain.
                        HybridData.execEngineUpdateType = Constant.Common.ENGINE_UPDATE_NONE
                        Log.d(className, "Engine Update Next Step!!")
                        engineUpdateDone = true

                        refreshCheckDone = true
                        tableUpdateDone = true

                        if (HybridConfig.localUpdatePolicy) {
                            val localResourceTask : LocalResourceTask = LocalResourceTask(WeakReference(inAppUpdate))
                            localResourceTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                        } else {
                            // Stamped here because no engine task runs. logIntervals reads
                            // timeFour as the end of the engine interval.
                            Constant.timers.timeFour = System.currentTimeMillis()
                            if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                                if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                                if (!HybridConfig.securityPolicy) securityCheckDone = true

                                val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                                refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                            } else {
                                refreshTableDone = true
                                securityCheckDone = true

                                advanceProgress()
                            }
                        }
                    }
                } else {
                    // Every failure goes to what 200. Without an ErrorReport the message has a
                    // null obj, and what 200 then does nothing.
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            // Engine install finished. The stored engineVersion follows the source used: bundled
            // for type 1, server for type 2. Type 0 writes nothing.
            4 -> {
                // Engine install reply. As with every other step, a failure goes to what 200.
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    if (HybridData.execEngineUpdateType == Constant.Common.ENGINE_UPDATE_FROM_LOCAL) {
                        Log.d(className, "Engine Update with LocalUpdate Success!!")

                        inAppUpdate.setStringSharedPreference("hybridData", "engineVersion", HybridData.localEngineVersion)
                    } else if (HybridData.execEngineUpdateType == Constant.Common.ENGINE_UPDATE_FROM_SERVER) {
                        Log.d(className, "Engine Update with ServerUpdate Success!!")

                        inAppUpdate.setStringSharedPreference("hybridData", "engineVersion", HybridData.serverEngineVersion)

                    }
                    // Set on every successful reply, including type 0, where no version is
                    // written.
                    engineUpdateDone = true
                    // Ends the engine interval. It is also one of the two stamps that logIntervals
                    // may start the custom-update interval from.
                    Constant.timers.timeFour = System.currentTimeMillis()
                    advanceProgress()
                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            5 -> {
                if (HybridConfig.inAppUpdateType != "native") {
                    // Built on this thread but shown through runOnUiThread, which runs the block
                    // at once on the UI thread and posts it from any other thread.
                    progressDialog = SpotsDialog.Builder()
                        .setContext(inAppUpdate)
                        .setMessage(inAppUpdate.getString(inAppUpdate.getResourceID("copying_resource", "string")))
                        .setCancelable(false)
                        .build()
                    inAppUpdate.runOnUiThread {
                        progressDialog?.show()
                    }
                }
                // Start of both the copy interval and the whole-update interval in logIntervals.
                Constant.timers.timeOne = System.currentTimeMillis()
                // Assets are extracted only for local, changed resources, and the asset table is
                // emptied first. Otherwise the step is skipped by sending what 6 as success.
                if (HybridData.resourceLocationHybridJSIsLocal && HybridData.resourceIsChanged) {
                    // With a null dbHelper the clear is skipped and extraction still starts.
                    HybridData.dbHelper?.assetZipdeleteAll()

                    val assetZipExtractTask : AssetZipExtractTask = AssetZipExtractTask(WeakReference(inAppUpdate))
                    assetZipExtractTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                } else {
                    // Posted rather than handled inline, so what 6 runs after this case returns,
                    // just as a task reply would.
                    sendWhatWithObj(6, TaskResult(true, null))
                }
            }

            6 -> {
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    Log.d(className, "CopyAsset Finish!!")
                    // A new list replaces any from an earlier run before it is filled from the
                    // asset table.
                    HybridData.assetFileList = ArrayList()
                    // Throws NullPointerException if dbHelper is null.
                    HybridData.assetFileList!!.addAll(HybridData.dbHelper?.assetZipgetAll()!!)

                    if (HybridConfig.inAppUpdateType != "native") {
                        if (progressDialog != null) {
                            inAppUpdate.runOnUiThread {
                                progressDialog?.dismiss()
                            }
                        }
                    }

                    val packageName : String = inAppUpdate.packageName
                    val pInfo : PackageInfo = inAppUpdate.packageManager.getPackageInfo(packageName, 0)
                    // versionName!! throws NullPointerException when the package declares no
                    // version name.
                    val version : String = pInfo.versionName!!

                    // Stores the running app's version name under appVersion in the hybridData
                    // preferences.
                    inAppUpdate.setStringSharedPreference("hybridData", "appVersion", version)

                    // Ends the copy interval and starts the check-in interval in logIntervals.
                    Constant.timers.timeTwo = System.currentTimeMillis()

                    // Non-native mode loads the index page. Native mode goes straight to what 0
                    // with a null obj.
                    if (HybridConfig.inAppUpdateType != "native") inAppUpdate.loadPostUrl("file://" + HybridData.storagePath + "hybrid_index.html")
                    else sendWhat(0)

                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            7 -> {
                // one refresh file finished; once all are done, finish the refresh update
                synchronized(this, {
                    // Example: with refreshFileSize 3, the third what 7 raises the count to 3 and
                    // posts what 8. A size of 0 or less never matches, because the count is at
                    // least 1 when it is compared.
                    refreshCount++
                })
                // refreshFileSize is reset to -1 in what 8 and refreshCount to 0, so later what 7
                // messages cannot match and fire what 8 again until a new size is set.
                if (refreshCount == HybridData.refreshFileSize) sendWhatWithObj(8, TaskResult(true, null))
            }

            8 -> {
                HybridData.refreshFileSize = -1
                refreshCount = 0
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    Log.d(className, "Refresh Update Finish!!")

                    // firstrefresh defaults to true, so the first successful refresh after the
                    // hybridData preferences are created logs the unzip time and clears the flag.
                    // Later refreshes skip the log.
                    if (inAppUpdate.getBooleanSharedPreference("hybridData", "firstrefresh", true)) {
                        inAppUpdate.setBooleanSharedPreference("hybridData", "firstrefresh", false)

                        Log.d(className, "IAUInfo Unzip Time = ${System.currentTimeMillis() - Constant.timers.timeNine}")
                    }

                    // A new empty list on every refresh. Only the unchanged-hash branch below
                    // fills it.
                    HybridData.refreshUpdateModel = ArrayList()
                    // A changed table hash means the new table is stored in the database. An
                    // unchanged hash means the in-memory model is rebuilt from "path,hash" lines.
                    // Example: "a\\b.js ,h1" gives RefreshUpdateModel("a/b.js", "h1"). Only the
                    // path is trimmed.
                    if(inAppUpdate.getStringSharedPreference("hybridData", "refreshTableHash", "") != HybridData.refreshTableHash) {
                        inAppUpdate.setStringSharedPreference("hybridData", "refreshTableHash", HybridData.refreshTableHash)

                        // The new hash is stored first, and then the table goes to the database.
                        // refreshUpdateModel stays the empty list in this branch.
                        HybridData.dbHelper?.refreshHashTableInsertAll()
                    } else {
                        val refreshTableSplit : List<String>? = HybridData.refreshTableString?.split("\n")
                        // The null-or-empty test comes after split, so a null string gives a null
                        // list that the loop never reads.
                        if(!HybridData.refreshTableString.isNullOrEmpty()) {
                            for (refreshTableRaw: String? in refreshTableSplit!!) {
                                try {
                                    // A line without a comma, including the empty piece after a
                                    // trailing "\n", throws IndexOutOfBoundsException here and is
                                    // skipped.
                                    val refreshTable: List<String> = refreshTableRaw!!.split(",")
                                    if (HybridData.refreshUpdateModel != null) {
                                        // Example: "a.js,h1,x" gives ("a.js", "h1"), and pieces
                                        // after the second are ignored. A null refreshUpdateModel
                                        // skips the add.
                                        HybridData.refreshUpdateModel!!.add(
                                                RefreshUpdateModel(
                                                        refreshTable[0].replace("\\", "/").trim(),
                                                        refreshTable[1]
                                                )
                                        )
                                    }
                                } catch (ioobe: IndexOutOfBoundsException) {
                                    ioobe.printStackTrace()
                                }
                            }
                        }
                    }

                    // The raw table is dropped once used, so a later unchanged-hash refresh parses
                    // only text that is set again before it.
                    HybridData.refreshTableString = null

                    // Counts the refresh stage done only after the model or database is updated. A
                    // failed refresh never reaches this line.
                    refreshTableDone = true
                    // Ends the IAUInfo interval. logIntervals also compares it with timeFour to
                    // pick the custom-update start.
                    Constant.timers.timeFive = System.currentTimeMillis()
                    advanceProgress()
                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            9 -> {
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    Log.d(className, "Custom Update Finish!!")

                    Constant.timers.timeSix = System.currentTimeMillis()

                    // The bar is set straight to 100 and the timer task is stopped right after, so
                    // no later tick can move it back.
                    inAppUpdate.setWebviewProgress("IAU_progress_bar", 100f)

                    if (progressTask != null) progressTask!!.cancel()
                    if (progressTimer != null) progressTimer!!.cancel()

                    logIntervals()

                    // With securityPolicy, ExpiredFileCleaner runs at once and then every 3000 ms.
                    if (HybridConfig.securityPolicy) {
                        // A fresh map and Timer are made on every finish with securityPolicy
                        // before ExpiredFileCleaner is scheduled.
                        HybridData.securityResourceData = ConcurrentHashMap()
                        HybridData.resourceTimer = Timer()
                        HybridData.resourceTimer?.schedule(ExpiredFileCleaner(), 0, Constant.Common.SECURITY_RESOURCE_TIMER_PERIOD)
                    }

                    // Answers the plugin call that came with what 0 or what 19. With no callback
                    // set, nothing is sent.
                    callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.OK))

                    // Non-native mode drops whatever handler HybridData holds, along with all its
                    // pending messages.
                    if (HybridConfig.inAppUpdateType != "native") {
                        HybridData.inAppUpdateHandler?.removeCallbacksAndMessages(null)
                        HybridData.inAppUpdateHandler = null
                    }

                    // Called after the OK answer and, in non-native mode, after HybridData's
                    // handler is dropped.
                    inAppUpdate.onInAppUpdateFinished(true)

                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            10 -> {
                // Cases 10, 11, 12, 16 and 17 only relay a job: the payload carries its parameters
                // and a Utility task does the work on the pool. The !! reads throw before the task
                // starts if a field is missing.
                val unzip : Unzip = obj as Unzip
                // Each Utility task gets this handler so it can post its result back here.
                val unzipTask : Utility.Companion.UnzipTask = Utility.Companion.UnzipTask(unzip.finishStatus, unzip.zipFile!!, unzip.outputDir!!, unzip.error!!, this)
                unzipTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            11 -> {
                val unzip : UnzipStream = obj as UnzipStream
                val unzipTask : Utility.Companion.StreamUnzipTask = Utility.Companion.StreamUnzipTask(unzip.finishStatus, unzip.bufferedStream!!, unzip.outputDir!!, unzip.error!!, this)
                unzipTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            12 -> {
                val downloadUnzip : DownloadAndUnzip = obj as DownloadAndUnzip
                // Unlike 10 and 11, these fields are passed without !!, so the task receives them
                // as they are.
                val downloadUnzipTask : Utility.Companion.DownloadUnzipTask = Utility.Companion.DownloadUnzipTask(downloadUnzip.url, downloadUnzip.destPath, downloadUnzip.zipFile, downloadUnzip.resultHandler, downloadUnzip.status, downloadUnzip.error, this)
                downloadUnzipTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            13 -> {
                // Takes no payload. The task is built from the activity alone.
                val resourceRefreshTask : ResourceRefreshTask = ResourceRefreshTask(WeakReference(inAppUpdate))
                resourceRefreshTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            14 -> {
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    directDownloadDone = true
                    advanceProgress()
                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            // OK wipes the stored tables, preferences and the storage directory, then finishes the
            // activity. Cancel only closes the dialog.
            15 -> {
                // No dialog is built once the activity is finishing.
                if (!inAppUpdate.isFinishing) {
                    val appInitDialog : AlertDialog = AlertDialog.Builder(inAppUpdate)
                            .setTitle("")
                            .setMessage(inAppUpdate.getResourceID("app_init", "string"))
                            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                                HybridData.dbHelper?.directDownloaddeleteAll()
                                // OK clears the three database tables and the hybridData
                                // preferences before it removes the storage directory.
                                HybridData.dbHelper?.assetZipdeleteAll()
                                HybridData.dbHelper?.refreshHashTabledeleteAll()
                                inAppUpdate.delSharedPreference("hybridData")
                                // If deleteDirectory throws IOException, the exception leaves the
                                // click listener and finish is not reached.
                                FileUtils.deleteDirectory(File(HybridData.storagePath))
                                inAppUpdate.finish()
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show()
                    // getButton returns the button only after show, which is why the lookup
                    // follows it.
                    val cancel : Button = appInitDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    cancel.clearFocus()
                }
            }

            16 -> {
                val copyAssets : CopyAssetFiles = obj as CopyAssetFiles
                val assetCopyeTask : Utility.Companion.AssetCopyTask = Utility.Companion.AssetCopyTask(copyAssets.assets!!, copyAssets.assetRoot!!, copyAssets.destPath!!, copyAssets.msgWhat, this)
                assetCopyeTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            17 -> {
                val download : DoDownload = obj as DoDownload
                val downloadTask : Utility.Companion.DownloadTask = Utility.Companion.DownloadTask(download.url!!, download.destFile!!, download.successHandler, download.failHandler, this)
                downloadTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            18 -> {
                val writeFile : WriteFileFromByteArr = obj as WriteFileFromByteArr
                // No handler is passed, so this write posts no reply back into the update flow.
                val writeFileTask : Utility.Companion.WriteFileTask = Utility.Companion.WriteFileTask(writeFile.byteArr, writeFile.destFile)
                writeFileTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
            }

            200 -> {
                // Only messages carrying an ErrorReport are handled. A bare what 200 is dropped.
                if (obj != null) {
                    // showErrorDialog reads errorCode, errorMessage and errorSymptom with
                    // getString, so in native mode toJson must contain all three.
                    val error : ErrorReport = obj as ErrorReport

                    // Without a stored callback, no plugin answer is sent and
                    // onInAppUpdateFinished is not called from here.
                    if (callbackContext != null) {
                        callbackContext!!.sendPluginResult(PluginResult(PluginResult.Status.ERROR))
                        inAppUpdate.onInAppUpdateFinished(false)

                    }
                    if (HybridConfig.inAppUpdateType != "native")
                        // toJson() is inserted as a JSON literal, which is a valid script
                        // expression. escapeJsonForScriptUrl keeps the URL from altering it.
                        inAppUpdate.loadPostUrl("javascript:onError(${escapeJsonForScriptUrl(error.toJson())})")
                    else {
                        Log.d(className, "InAppUpdate Error Occured error string :: ${error.toJson()}")
                        inAppUpdate.onInAppUpdateFinished(false)
                        // The JSON text is parsed again into a JSONObject for the dialog.
                        showErrorDialog(JSONObject(error.toJson()))
                    }
                }
            }

            201 -> {
                // Shows an error object directly. Unlike what 200, it sends no plugin answer and
                // makes no finish call.
                showErrorDialog(obj as JSONObject?)
            }

            19 -> {
                // The plugin call is answered OK before the offline dialog is shown.
                callbackContext = obj as CallbackContext
                // A null obj makes the cast above throw. The new callback replaces any from an
                // earlier what 0.
                callbackContext!!.sendPluginResult(PluginResult(PluginResult.Status.OK))

                if (!inAppUpdate.isFinishing) {
                    val alertBuilder : AlertDialog.Builder = AlertDialog.Builder(inAppUpdate)
                    val dialog : AlertDialog

                    // Once the start page has loaded before, the user may continue offline. On a
                    // first run the only choice is to finish.
                    if (inAppUpdate.getBooleanSharedPreference("hybridData", "startPageFirstLoaded", false)) {
                        dialog = alertBuilder.setTitle("")
                            .setMessage(inAppUpdate.getResourceID("offline_alert", "string"))
                            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ ->
                                if(HybridConfig.refreshUpdatePolicy) HybridData.dbHelper?.updateRefreshModelWithDB()
                                // Before this, with refreshUpdatePolicy, the refresh model is
                                // loaded from the stored database table, since no server table was
                                // fetched.
                                inAppUpdate.onInAppUpdateFinished(true)
                            })
                            .setNegativeButton(inAppUpdate.getResourceID("error_finish", "string"), DialogInterface.OnClickListener { _, _ ->
                                inAppUpdate.finish()
                            })
                            .setCancelable(false)
                            .show()
                    } else {
                        dialog = alertBuilder.setTitle("")
                            .setMessage(inAppUpdate.getResourceID("offline_firstexec", "string"))
                            .setPositiveButton(inAppUpdate.getResourceID("error_finish", "string"), DialogInterface.OnClickListener { _, _ ->
                                inAppUpdate.finish()
                            })
                            .setCancelable(false)
                            .show()
                    }

                    val cancel : Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    cancel.clearFocus()
                }
            }

            20 -> {
                val result : TaskResult = obj as TaskResult
                if (result.result) {
                    // Set before the refresh task starts, so the advanceProgress call below can
                    // already move the bar's first stage, which accepts checkInDone.
                    checkInDone = true
                    if (HybridConfig.refreshUpdatePolicy || HybridConfig.securityPolicy) {
                        if (!HybridConfig.refreshUpdatePolicy) refreshTableDone = true
                        if (!HybridConfig.securityPolicy) securityCheckDone = true

                        // Its stages report back through what 8 and what 23, which set
                        // refreshTableDone and securityCheckDone.
                        val refreshUpdateTask : RefreshUpdateTask = RefreshUpdateTask(WeakReference(inAppUpdate))
                        refreshUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                    } else {
                        refreshTableDone = true
                        securityCheckDone = true
                    }
                    advanceProgress()
                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            21 -> {
                val result = obj as TaskResult
                if (result.result) {
                    // Like every other step, a failure of this stage or of what 22 goes to what
                    // 200.
                    refreshCheckDone = true
                    advanceProgress()
                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            22 -> {
                val result = obj as TaskResult
                if (result.result) {
                    tableUpdateDone = true
                    advanceProgress()
                } else {
                    if (result.hybridError != null) sendWhatWithObj(200, result.hybridError)
                    else sendWhat(200)
                }
            }

            23 -> {
                // No payload is read, so any what 23 counts the security check as done.
                securityCheckDone = true
                advanceProgress()
            }

            100 -> {
                val progress : Progress = obj as Progress
                // The percent is passed on as it arrives. The cast throws if obj is not a
                // Progress.
                inAppUpdate.setWebviewProgress(progress.id, progress.percent)
            }

            101 -> {
                val status : WebviewStatus = obj as WebviewStatus
                // status.id!! throws when the id is missing.
                inAppUpdate.setWebViewStatus(status.id!!, status.message)
            }

            103 -> {
                inAppUpdate.runOnUiThread {
                    // The container is looked up first. webLayout is removed from it only while
                    // webLayout is visible.
                    val webview : FrameLayout? = inAppUpdate.findViewById(inAppUpdate.getResourceID("selvolio_main_Webview", "id"))
                    // The fade starts, but the view is set GONE and removed at once.
                    if (webLayout != null && webLayout!!.visibility == View.VISIBLE) {
                        val animation = AlphaAnimation(1.0f, 0.0f)
                        animation.duration = 300
                        animation.fillAfter = true
                        webLayout!!.startAnimation(animation)
                        webLayout!!.visibility = View.GONE
                        webview!!.removeView(webLayout)
                        webLayout = null
                    }
                    // Also drops the handler stored in HybridData, along with every message still
                    // queued on it. If that handler is this one, pending update steps are
                    // discarded.
                    if (HybridData.inAppUpdateHandler != null) {
                        HybridData.inAppUpdateHandler?.removeCallbacksAndMessages(null)
                        HybridData.inAppUpdateHandler = null
                    }
                }
            }

            104 -> {
                inAppUpdate.runOnUiThread {
                    if (HybridConfig.inAppUpdateType == "native") {
                        // Native mode only: the update layout is created from its layout resource
                        // and faded in over the webview. The image task below runs in both modes.
                        HybridData.inAppUpdateResID = inAppUpdate.getResourceID("selvolio_native_inappupdate", "layout")
                        val webview: FrameLayout = inAppUpdate.findViewById(inAppUpdate.getResourceID("selvolio_main_Webview", "id"))!!
                        webLayout = LayoutView(inAppUpdate, HybridData.inAppUpdateResID)
                        val animation = AlphaAnimation(0.0f, 1.0f)
                        animation.duration = 300
                        animation.fillAfter = true
                        webview.startAnimation(animation)
                        webview.addView(webLayout)
                        inAppUpdate.dismissServerListView()
                    }
                    val inAppUpdateImageTask: InAppUpdateImageTask = InAppUpdateImageTask(WeakReference(inAppUpdate))
                    inAppUpdateImageTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                }
            }

            105 -> {
                inAppUpdate.runOnUiThread {
                    inAppUpdate.setInAppUpdateBackgroundImg()
                    inAppUpdate.setInAppUpdateProgressImg()
                    inAppUpdate.setInAppUpdateCopyrightText()
                    val msg : Message = Message()
                    // Sent through HybridData's handler, so nothing happens if it is null.
                    // Remote-only resources skip the copy step.
                    msg.what = if (HybridData.resourceLocationRemoteOnly) 108 else 5
                    HybridData.inAppUpdateHandler?.sendMessage(msg)
                }
            }

            106 -> {
                inAppUpdate.runOnUiThread {
                    inAppUpdate.dismissServerListView()
                    // The payload is the set of permissions the proceed button requests.
                    val permission = obj as Array<String>

                    // The view is inflated and faded in only the first time. A repeated what 106
                    // reuses it and only rebinds the buttons.
                    if (permissionView == null) {
                        val webview: FrameLayout = inAppUpdate.findViewById(inAppUpdate.getResourceID("selvolio_main_Webview", "id"))!!
                        val animation = AlphaAnimation(0.0f, 1.0f)
                        animation.duration = 300
                        animation.fillAfter = true
                        webview.startAnimation(animation)
                        permissionView = View.inflate(inAppUpdate, inAppUpdate.getResourceID("selvolio_permission", "layout"), null)
                        webview.addView(permissionView)

                        // The image is found through the activity, which works only because
                        // permissionView was added to the hierarchy above.
                        val permissionImage: ImageView? = inAppUpdate.findViewById(inAppUpdate.getResourceID("selvolio_permission_image", "id"))
                        if (permissionView != null && permissionImage != null) {
                            val resources : Resources = inAppUpdate.resources
                            // The portrait or landscape drawable is chosen by the orientation at
                            // inflation time and scaled with resizeBitmapForMaxSize before it is
                            // set.
                            if (inAppUpdate.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                var backgroundImage: Bitmap = BitmapFactory.decodeResource(resources, inAppUpdate.getResourceID("permission_portrait", "drawable"))
                                backgroundImage = Utility.resizeBitmapForMaxSize(backgroundImage)
                                permissionImage.setImageBitmap(backgroundImage)
                            } else {
                                var backgroundImage: Bitmap = BitmapFactory.decodeResource(resources, inAppUpdate.getResourceID("permission_landscape", "drawable"))
                                backgroundImage = Utility.resizeBitmapForMaxSize(backgroundImage)
                                permissionImage.setImageBitmap(backgroundImage)
                            }
                        }

                        // Raised above the other children of the webview container so that it
                        // covers them.
                        permissionView!!.bringToFront()
                    }

                    // The click listeners are rebound on every what 106, so they use the latest
                    // permission array.
                    val proceed: Button? = inAppUpdate.findViewById(inAppUpdate.getResourceID("permission_proceed", "id"))

                    proceed?.setOnClickListener {
                        // The same request code reaches the activity's permission result callback.
                        ActivityCompat.requestPermissions(inAppUpdate, permission, 55654)
                    }

                    val abort: Button? = inAppUpdate.findViewById(inAppUpdate.getResourceID("permission_abort", "id"))
                    // Abort finishes the activity without requesting anything.
                    abort?.setOnClickListener {
                        inAppUpdate.finish()
                    }
                }
            }

            107 -> {
                inAppUpdate.runOnUiThread {
                    val webview: FrameLayout? = inAppUpdate.findViewById(inAppUpdate.getResourceID("selvolio_main_Webview", "id"))
                    // Removed only while visible. The field is then cleared so that the next what
                    // 106 inflates a new view.
                    if (permissionView != null && permissionView!!.visibility == View.VISIBLE) {
                        val animation = AlphaAnimation(1.0f, 0.0f)
                        animation.duration = 300
                        animation.fillAfter = true
                        permissionView!!.startAnimation(animation)
                        permissionView!!.visibility = View.GONE
                        webview!!.removeView(permissionView)
                        permissionView = null
                    }
                }
            }

            108 -> {
                // Handler() binds to the current Looper. The finish call runs 2000 ms later.
                Handler().postDelayed( {
                    // Runs on the Looper of the thread handling what 108, two seconds after the
                    // message.
                    inAppUpdate.onInAppUpdateFinished(true)
                }, 2000)
            }
        }
    }

    /**
     * These accessors let the activity read or replace the views. For example,
     * setPermissionView(null) makes the next what 106 inflate a fresh view.
     */
    fun getWebLayout() : LinearLayout? {
        return webLayout
    }

    fun setWebLayout(webLayout: LinearLayout?) {
        this.webLayout = webLayout
    }

    fun setPermissionView(permissionView : View?) {
        this.permissionView = permissionView
    }

    fun getPermissionView() : View? {
        return permissionView
    }

    // Starts the custom update once every step is done; otherwise moves the progress bar to the next stage.
    private fun advanceProgress() {
        // The two halves differ only in that checkInDone is required, and the bar gets one more
        // stage, with localUpdatePolicy.
        if (HybridConfig.localUpdatePolicy) {
            if (engineUpdateDone && refreshTableDone && securityCheckDone && directDownloadDone && checkInDone && refreshCheckDone && tableUpdateDone) {
                // Custom update runs only for a local engine with customUpdatePolicy. Otherwise
                // what 9 finishes the run at once.
                if (HybridData.resourceLocationEngineIsLocal && HybridConfig.customUpdatePolicy) {
                    progressStep = 0
                    inAppUpdate.setWebviewProgress("IAU_progress_bar", 90f)
                    startProgressTimer(5)
                    val customUpdateTask : CustomUpdateTask = CustomUpdateTask(WeakReference(inAppUpdate))
                    customUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                } else {
                    sendWhatWithObj(9, TaskResult(true, null))
                }
                // All flags are cleared in this same call. Replies are handled only after
                // handleMessage returns, so no late stage reply can pass the all-done test again
                // before every flag is set anew.
                engineUpdateDone = false
                refreshTableDone = false
                securityCheckDone = false
                directDownloadDone = false
                checkInDone = false
                refreshCheckDone = false
                tableUpdateDone = false
            } else if (HybridConfig.refreshUpdatePolicy) {
                // Example with both policies: the first finished stage shows 30, the next call 50,
                // then 70, and the finish 90.
                when (progressStep) {
                    0 -> {
                        // Step 0 waits for the first finished stage. Steps 1 and 2 advance on any
                        // later call.
                        if (engineUpdateDone || refreshTableDone || checkInDone) {
                            inAppUpdate.setWebviewProgress("IAU_progress_bar", 30f)
                            progressStep++
                            startProgressTimer(2)
                        }
                    }

                    1 -> {
                        inAppUpdate.setWebviewProgress("IAU_progress_bar", 50f)
                        progressStep++
                        startProgressTimer(3)
                    }

                    2 -> {
                        inAppUpdate.setWebviewProgress("IAU_progress_bar", 70f)
                        progressStep++
                        startProgressTimer(4)
                    }
                }
            } else {
                when (progressStep) {
                    // Without refreshUpdatePolicy there are two stages, 30 then 60, and the finish
                    // sets 90.
                    0 -> {
                        if (engineUpdateDone || checkInDone) {
                            inAppUpdate.setWebviewProgress("IAU_progress_bar", 30f)
                            progressStep++
                            startProgressTimer(2)
                        }
                    }

                    1 -> {
                        inAppUpdate.setWebviewProgress("IAU_progress_bar", 60f)
                        progressStep++
                        startProgressTimer(3)
                    }
                }
            }
        } else {
            // Same as the local half, but checkInDone is neither required nor cleared.
            if (engineUpdateDone && refreshTableDone && securityCheckDone && directDownloadDone && refreshCheckDone && tableUpdateDone) {
                if (HybridData.resourceLocationEngineIsLocal && HybridConfig.customUpdatePolicy) {
                    progressStep = 0
                    inAppUpdate.setWebviewProgress("IAU_progress_bar", 90f)
                    startProgressTimer(5)
                    val customUpdateTask : CustomUpdateTask = CustomUpdateTask(WeakReference(inAppUpdate))
                    customUpdateTask.executeOnExecutor(THREAD_POOL_EXECUTOR)
                } else {
                    sendWhatWithObj(9, TaskResult(true, null))
                }
                engineUpdateDone = false
                refreshTableDone = false
                securityCheckDone = false
                directDownloadDone = false
                refreshCheckDone = false
                tableUpdateDone = false
            } else if (HybridConfig.refreshUpdatePolicy) {
                when (progressStep) {
                    0 -> {
                        // Example without localUpdatePolicy: the first finished stage shows 30,
                        // the next call 60, and the finish 90.
                        if (engineUpdateDone || refreshTableDone) {
                            inAppUpdate.setWebviewProgress("IAU_progress_bar", 30f)
                            progressStep++
                            startProgressTimer(2)
                        }
                    }

                    1 -> {
                        inAppUpdate.setWebviewProgress("IAU_progress_bar", 60f)
                        progressStep++
                        startProgressTimer(3)
                    }
                }
            } else {
                // With neither policy there is a single stage: the first call after the engine is
                // done shows 60.
                if (progressStep == 0 && engineUpdateDone) {
                    inAppUpdate.setWebviewProgress("IAU_progress_bar", 60f)
                    progressStep++
                    startProgressTimer(2)
                }
            }
        }
    }

    /**
     * The engineVersion sent is the installed version, or the more recent of bundled and
     * installed when they differ.
     * HybridData.execEngineUpdateType becomes 1 when no engine is installed or the bundled one is
     * newer, and 0 otherwise. Without localUpdatePolicy it is left unchanged.
     */
    private fun requestCheckInAppUpdate() {
        var engineVersion : String = HybridData.currentEngineVersion

        if (HybridConfig.localUpdatePolicy) {
            // Example: with no installed version, "" is sent and the type becomes 1. When
            // installed and bundled match, that version is sent and the type becomes 0.
            if (HybridData.currentEngineVersion == "") HybridData.execEngineUpdateType = Constant.Common.ENGINE_UPDATE_FROM_LOCAL
            else if (HybridData.localEngineVersion != HybridData.currentEngineVersion) {
                engineVersion = Utility.getRecentEngineVersion(HybridData.localEngineVersion, HybridData.currentEngineVersion)
                HybridData.execEngineUpdateType = if (engineVersion == HybridData.localEngineVersion) Constant.Common.ENGINE_UPDATE_FROM_LOCAL else Constant.Common.ENGINE_UPDATE_NONE
            } else HybridData.execEngineUpdateType = Constant.Common.ENGINE_UPDATE_NONE
        }

        // The arguments are positional, so their order must match RequestBody's constructor.
        val requestBody = HybridResponse.RequestBody(
                HybridData.timestamp,
                HybridData.patchNumber,
                HybridData.appId,
                "checkInAppUpdate",
                HybridData.hybridVersion,
                engineVersion,
                HybridConfig.securityPolicy
        )

        val url : String = "${HybridConfig.serverUrl}/inAppUpdate.wq"
        // Gson builds the request JSON from RequestBody's fields.
        val bodyJson : String = Gson().toJson(requestBody)

        // Every outcome, including failures, is posted as what 1, so the result is handled on this
        // handler's thread. The request times out after 30000 ms.
        url.httpPost()
                .timeout(30000)
                .body(bodyJson.toByteArray())
                .responseString { _, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // A failed request becomes error N001, carrying the exception's
                            // message and its stack text.
                            val error = ErrorReport(
                                    url,
                                    "N001",
                                    inAppUpdate.resources.getString(inAppUpdate.getResourceID("error_N001", "string")),
                                    result.error.exception.message,
                                    Utility.throwableToString(result.error.exception),
                                    "connection error",
                                    "Please Check Server Status or Connection"
                            )
                            sendWhatWithObj(1, TaskResult(false, error))
                        }

                        is Result.Success -> {
                            // Kotlin's String(ByteArray) decodes the body as UTF-8.
                            val responseString = String(response.data)
                            // A body starting with "{" is read as an app ID error object. A blank
                            // body means a license error. Anything else must be a JSON array of
                            // [header, body].
                            if (responseString.startsWith("{")) {
                                // Any body that starts with "{" is treated as this error, whatever
                                // it contains.
                                val serverError : AppIdError = Gson().fromJson(responseString, AppIdError::class.java)
                                val error = ErrorReport(
                                        url,
                                        "N002",
                                        inAppUpdate.resources.getString(inAppUpdate.getResourceID("error_N002", "string")),
                                        serverError.getDescription(),
                                        "",
                                        "APP ID does not match between app and server",
                                        "Please Check AppID in server or gradle.properties"
                                )
                                sendWhatWithObj(1, TaskResult(false, error))
                            } else if(responseString.isBlank()) {
                                val error = ErrorReport(
                                        url,
                                        "F007",
                                        inAppUpdate.resources.getString(inAppUpdate.getResourceID("error_F007", "string")),
                                        "",
                                        "",
                                        "Websquare License is expired or is not valid.",
                                        "Please Check Websquare License on Server side."
                                )
                                sendWhatWithObj(1, TaskResult(false, error))
                            } else {
                                try {
                                    // A body that is not a JSON array throws JSONException here
                                    // and is reported as N005 together with the raw text.
                                    val responseJson : JSONArray = JSONArray(responseString)
                                    // An empty array runs no iterations. The header is then left
                                    // unchanged and the result still counts as success. Elements
                                    // past index 1 are ignored.
                                    for (i : Int in 0..(responseJson.length() - 1)) {
                                        // Example: [{header},{body}] has length 2, so i runs 0 and
                                        // then 1, and each element is read once.
                                        when (i) {
                                            0 -> {
                                                HybridResponse.instance.responseHeader = Gson().fromJson(responseJson.get(0).toString(), HybridResponse.ResponseHeader::class.java)
                                            }

                                            1 -> {
                                                HybridResponse.instance.responseBody = Gson().fromJson(responseJson.get(1).toString(), HybridResponse.ResponseBody::class.java)
                                                // patchFiles arrives as a JSON string inside the
                                                // body and is parsed a second time.
                                                val patchFiles : JSONArray = JSONArray(HybridResponse.instance.responseBody.patchFiles)
                                                for (j : Int in 0..(patchFiles.length() - 1)) {
                                                    // Entries are appended to
                                                    // HybridResponse.instance.patchFiles. This method
                                                    // does not empty the list first.
                                                    HybridResponse.instance.patchFiles.add(Gson().fromJson(patchFiles.get(j).toString(), HybridResponse.ResponsePatchFiles::class.java))
                                                }
                                            }
                                        }
                                    }
                                    // Ends the check-in interval on the local-engine path. The
                                    // remote path stamps timeThree in what 0 instead.
                                    Constant.timers.timeThree = System.currentTimeMillis()
                                    sendWhatWithObj(1, TaskResult(true, null))
                                } catch (je : JSONException) {
                                    val error = ErrorReport(
                                            url,
                                            "N005",
                                            inAppUpdate.resources.getString(inAppUpdate.getResourceID("error_N005", "string")),
                                            "",
                                            je.toString(),
                                            "CheckInAppUpdate response is not valid. response data = ${String(response.data)}",
                                            "Please Check Server Response."
                                    )
                                    sendWhatWithObj(1, TaskResult(false, error))
                                }
                            }
                        }
                    }
                }
    }

    /**
     * getString throws JSONException when a key is missing. A null obj shows "null" in the text.
     */
    private fun showErrorDialog(obj : JSONObject?) {
        if (!inAppUpdate.isFinishing) {
            // Finish ends the activity. Retry in non-native mode asks the page to call the plugin
            // again, and in native mode it posts what 0 with no payload.
            val errorDialog : AlertDialog = AlertDialog.Builder(inAppUpdate)
                    .setTitle("Error : ${obj?.getString("errorCode")}")
                    .setMessage("Message : ${obj?.getString("errorMessage")}\n\nReason : ${obj?.getString("errorSymptom")}")
                    .setPositiveButton(inAppUpdate.getResourceID("error_finish", "string"), DialogInterface.OnClickListener { _, _ ->
                        inAppUpdate.finish()
                    })
                    .setNegativeButton(inAppUpdate.getResourceID("error_retry", "string"), DialogInterface.OnClickListener { _, _ ->
                        if(HybridConfig.inAppUpdateType != "native") inAppUpdate.loadPostUrl("javascript:callIAUPlugin()")
                        else sendWhat(0)
                    })
                    .setCancelable(false)
                    .show()
            val cancel : Button = errorDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            cancel.clearFocus()
        }
    }

    /**
     * This does nothing in native mode. The Timer is created once and reused. Any running task is
     * cancelled before the new one is scheduled, which then runs immediately and every 500 ms.
     */
    private fun startProgressTimer(status : Int) {
        // The timer lives on this handler, so every animation range runs on the single Timer
        // thread.
        if (HybridConfig.inAppUpdateType != "native") {
            if (progressTimer == null) progressTimer = Timer()
            // A cancelled TimerTask cannot be scheduled again, so a new ProgressTimerTask is built
            // below on each call.
            if (progressTask != null) progressTask!!.cancel()
            when (status) {
                1 -> {
                    progressFrom = 0
                    // Example with refresh and local policies: status 1 gives 0→30, 2 gives 30→50,
                    // 3 gives 50→70, 4 gives 70→90, 5 gives 90→100. With neither policy: 1 gives
                    // 0→60 and 2 gives 60→90.
                    progressTo = if (HybridConfig.refreshUpdatePolicy || HybridConfig.localUpdatePolicy) 30 else 60
                }

                2 -> {
                    // Statuses 2–4 start from the previous target, so they rely on being called in
                    // order after status 1.
                    progressFrom = progressTo
                    progressTo = if (HybridConfig.refreshUpdatePolicy && HybridConfig.localUpdatePolicy) 50 else if (HybridConfig.refreshUpdatePolicy || HybridConfig.localUpdatePolicy) 60 else 90
                }

                3 -> {
                    progressFrom = progressTo
                    progressTo = 70
                }

                4 -> {
                    progressFrom = progressTo
                    progressTo = 90
                }

                5 -> {
                    // Always 90 to 100, independent of earlier targets, matching the 90 that
                    // advanceProgress sets just before it.
                    progressFrom = 90
                    progressTo = 100
                }
            }

            progressTask = ProgressTimerTask(progressFrom, progressTo)
            progressTimer!!.schedule(progressTask, 0, 500)
        }
    }

    /**
     * Only logs intervals; it changes no state, and it is called once per run from what 9.
     */
    private fun logIntervals() {
        // All values are millisecond differences of Constant.timers stamps. A stamp not set on the
        // path taken makes its interval meaningless.
        val copyTime : Long = Constant.timers.timeTwo - Constant.timers.timeOne
        val checkInTime : Long = Constant.timers.timeThree - Constant.timers.timeTwo
        val engineTime : Long = Constant.timers.timeFour - Constant.timers.timeThree
        val iauInfoUnzipTime : Long = Constant.timers.timeFive - Constant.timers.timeThree
        val refreshCheckTime : Long = Constant.timers.timeEight - Constant.timers.timeSeven
        // Custom update time is measured from the later of the engine-done stamp and the
        // refresh-done stamp.
        val customUpdateTime : Long = Constant.timers.timeSix - if (Constant.timers.timeFour > Constant.timers.timeFive) Constant.timers.timeFour else Constant.timers.timeFive
        val wholeTime : Long = Constant.timers.timeSix - Constant.timers.timeOne
        Log.d("IAUTimeInterval", "CopyResource Interval = $copyTime")
        Log.d("IAUTimeInterval", "CheckInAppUpdate Interval = $checkInTime")
        Log.d("IAUTimeInterval", "EngineUpdate Interval = $engineTime")
        Log.d("IAUTimeInterval", "IAUInfo Interval = $iauInfoUnzipTime")
        Log.d("IAUTimeInterval", "RefreshCheck Interval = $refreshCheckTime")
        Log.d("IAUTimeInterval", "CustomUpdate Interval = $customUpdateTime")
        Log.d("IAUTimeInterval", "Whole InAppUpdate Interval = $wholeTime")
        Log.d("IAUTimeInterval", "##############################################################")
    }

    // Characters that are only valid inside JSON strings are written as unicode escapes,
    // so a javascript: URL neither percent-decodes them nor sees a line break.
    private fun escapeJsonForScriptUrl(json : String?) : String {
        // A null argument becomes the text null, so onError receives a JS null.
        return json.toString()
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029")
    }

    /**
     * The message is queued rather than handled inline. When called from handleMessage, the new
     * step runs after the current case returns.
     */
    private fun sendWhat(what : Int) {
        // Each call builds a new Message with no payload, which what 0 and what 200 both accept.
        val msg : Message = Message()
        msg.what = what
        this.sendMessage(msg)
    }

    /**
     * A null obj gives the same message as sendWhat.
     */
    private fun sendWhatWithObj(what : Int, obj : Any?) {
        val msg : Message = Message()
        msg.what = what
        msg.obj = obj
        this.sendMessage(msg)
    }
}
