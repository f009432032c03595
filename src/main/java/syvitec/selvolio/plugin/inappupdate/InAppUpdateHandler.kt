/*
 * Runs the startup update of the InAppUpdate activity as a message state machine. Background tasks
 * and UI code post numbered messages to this handler, and handleMessage answers by starting more
 * tasks, changing views, showing dialogs or reporting to the Cordova callback. In the native
 * layout, 104 shows the progress layout, 105 applies images and moves on to 5, and the copy result
 * in 6 sends 0 to start the checks. Message 0 starts up to three background checks, and their
 * completion messages 14, 8 and 23 each set a flag. finishIfReady ends the update only once all
 * three flags are set, so the checks may finish in any order, and failures from any step go to
 * message 200.
 */
package syvitec.selvolio.plugin.inappupdate

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import dmax.dialog.SpotsDialog
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.DoDownload
import syvitec.selvolio.model.DownloadAndUnzip
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.Progress
import syvitec.selvolio.model.RefreshUpdateModel
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.model.Unzip
import syvitec.selvolio.model.UnzipStream
import syvitec.selvolio.model.WriteFileFromByteArr
import syvitec.selvolio.update.AssetZipExtractTask
import syvitec.selvolio.update.DirectDownloadLoadTask
import syvitec.selvolio.update.ExpiredFileCleaner
import syvitec.selvolio.update.InAppUpdateImageTask
import syvitec.selvolio.update.LocalResourceTask
import syvitec.selvolio.update.ProgressTimerTask
import syvitec.selvolio.update.RefreshUpdateTask
import syvitec.selvolio.update.ResourceRefreshTask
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
import org.json.JSONObject

/**
 * Handler bound to the looper of the thread that constructs it, because the no-argument Handler
 * constructor is used. Messages sent through sendWhat and sendWhatWithObject are queued on that
 * looper and handled later, not inline.
 */
@SuppressLint("StaticFieldLeak")
internal class InAppUpdateHandler(weakActivity: WeakReference<InAppUpdate>) : Handler() {
    private val tag: String = InAppUpdateHandler::class.java.simpleName
    /**
     * Takes a strong reference out of the weak one at construction, so the activity must still be
     * alive when the handler is created; otherwise the !! throws at once.
     */
    private val inAppUpdate: InAppUpdate = weakActivity.get()!!
    /**
     * Only the spinner shown while bundled resources are copied (message 5) and dismissed in
     * message 6.
     */
    private var dialog: AlertDialog? = null
    /**
     * The timer and task drive the progress bar in the non-native layout; finishIfReady cancels
     * both.
     */
    private var timer: Timer? = null
    private var progressTask: ProgressTimerTask? = null
    /**
     * Set by message 104 and cleared by message 103; non-null means the native progress layout is
     * attached to the webview parent.
     */
    var progressLayout: LinearLayout? = null
    /**
     * Inflated at most once by message 106 and removed by message 107, which makes repeated 106
     * messages reuse the same view.
     */
    var permissionView: View? = null

    /**
     * Completion flags for the update checks. finishIfReady needs refreshDone, copyDone and
     * securityDone together, while iauInfoDone is set and never read here. A check that is turned
     * off by policy has its flag set at once, so it never holds up the finish.
     */
    private var refreshDone = false ; private var copyDone = false ; private var iauInfoDone = false ; private var securityDone = false
    /**
     * Kept from message 0 or 19 so the final OK or ERROR result can be sent to the calling plugin.
     */
    private var callbackContext: CallbackContext? = null

    /**
     * Dispatches on msg.what; each branch casts msg.obj to the type its sender must supply, so a
     * wrong object type throws ClassCastException.
     */
    override fun handleMessage(msg: Message) {
        val obj = msg.obj
        when (msg.what) {
            // start the in-app update
            0 -> {
                // A null object keeps the earlier callback, which lets message 6 restart the flow
                // with sendWhat(0) and still answer the original caller.
                if(obj != null) {
                    this.callbackContext = obj as CallbackContext
                }

                // iauInfoDone is not reset here; it is set again below or when message 20 arrives.
                this.refreshDone = false ; this.copyDone = false ; this.securityDone = false
                // With direct download on, copyDone waits for message 14; otherwise it counts as
                // done at once.
                if(HybridConfig.directDownloadPolicy) DirectDownloadLoadTask(WeakReference(inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                else copyDone = true

                // With local update on, the refresh and security checks are deferred until message
                // 20 reports success, where the same policy logic below is repeated.
                if(HybridConfig.localUpdatePolicy) LocalResourceTask(WeakReference(inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                else {
                    this.iauInfoDone = true

                    // Example: refresh policy on and security policy off sets only securityDone
                    // here, and refreshDone waits for message 8.
                    if(!HybridConfig.refreshUpdatePolicy && !HybridConfig.securityPolicy) { this.refreshDone = true ; this.securityDone = true }
                    else {
                        if(!HybridConfig.refreshUpdatePolicy) this.refreshDone = true
                        if(!HybridConfig.securityPolicy) this.securityDone = true
                        // Start mark for the "IAUInfo Interval" printed by logTimeIntervals
                        // (timeFive minus timeThree).
                        Constant.Timers.timeThree = System.currentTimeMillis()
                        RefreshUpdateTask(WeakReference(inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                }

                // finishIfReady runs before the timer starts, so a run where every check is turned
                // off finishes right here.
                this.finishIfReady() ; this.startProgressTimer()
            }
            // refresh update finished
            8 -> {
                // Resets the pending refresh size to -1 whether the refresh passed or failed.
                HybridData.refreshFileSize = -1
                val result: TaskResult = obj as TaskResult
                if (result.result) {
                    Log.d(tag, "Refresh Update Finish!!")
                    // The "firstrefresh" preference defaults to true, so the unzip timing is
                    // logged only on the first successful refresh; after that the flag is stored
                    // as false.
                    if(inAppUpdate.getBooleanSharedPreference("hybridData", "firstrefresh", true)) {
                        inAppUpdate.setBooleanSharedPreference("hybridData", "firstrefresh", false)
                        Log.d(tag, "IAUInfo Unzip Time = ${System.currentTimeMillis() - Constant.Timers.timeNine}")
                    }
                    // The model list is rebuilt from scratch on every successful refresh, so
                    // entries from an earlier run do not survive.
                    HybridData.refreshUpdateModel = ArrayList()
                    // When the stored table hash differs from the new one, the new hash is saved
                    // and the database is refilled through refreshHashTableInsertAll, and the list
                    // stays empty. Only an unchanged hash fills the list from the table text
                    // below.
                    if (inAppUpdate.getStringSharedPreference("hybridData", "refreshTableHash", "") != HybridData.refreshTableHash) {
                        inAppUpdate.setStringSharedPreference("hybridData", "refreshTableHash", HybridData.refreshTableHash)
                        HybridData.dbHelper?.refreshHashTableInsertAll()
                    }
                    else {
                        val refreshTableString = HybridData.refreshTableString
                        if (refreshTableString != null && refreshTableString.isNotEmpty()) {
                            // Each line is read as "path,value". Example: "img\logo.png ,abc"
                            // gives the path "img/logo.png" (backslashes become slashes, then
                            // trimmed) and the value "abc". The value is not trimmed.
                            for (s in refreshTableString.split("\n")) {
                                try {
                                    // A line without a comma, including an empty trailing line,
                                    // has no fields[1] and throws IndexOutOfBoundsException. The
                                    // catch below skips that line and carries on with the rest.
                                    val fields = s.split(",")
                                    HybridData.refreshUpdateModel?.add(
                                        RefreshUpdateModel(fields[0].replace("\\","/").trim(), fields[1])
                                    )
                                } catch (e: IndexOutOfBoundsException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                    // Drops the table text once it is parsed, so it is not read again.
                    HybridData.refreshTableString = null

                    // timeFive is the end mark for both the IAUInfo and the whole-update
                    // intervals.
                    this.refreshDone = true ; Constant.Timers.timeFive = System.currentTimeMillis()
                    this.finishIfReady()
                }
                else {
                    // Failures are queued to message 200. Without a hybridError the message has no
                    // object, and 200 then does nothing.
                    if (result.hybridError != null) this.sendWhatWithObject(200, result.hybridError)
                    else this.sendWhat(200)
                }
            }
            // security check finished
            23 -> {
                // Sets only the security flag; the other two flags still decide whether the update
                // ends.
                this.securityDone = true
                this.finishIfReady()
            }
            // Forwards a progress value to the webview; obj must be a Progress.
            100 -> this.inAppUpdate.setWebviewProgress((obj as Progress).id, obj.percent)
            // obj may be null, and showErrorDialog then shows "null" in place of each field.
            201 -> this.showErrorDialog(obj as JSONObject?)
            // update failed
            200 -> {
                // Only an ErrorReport object leads to a report; a 200 message without one is
                // ignored.
                if (obj != null) {
                    val errorReport: ErrorReport = obj as ErrorReport
                    // The plugin gets ERROR, and the activity hears of a failed update, only when
                    // a caller registered a callback. The page's onError is called in every case.
                    if (this.callbackContext != null) {
                        this.callbackContext!!.sendPluginResult(PluginResult(PluginResult.Status.ERROR))
                        this.inAppUpdate.onInAppUpdateFinished(false)
                    }
                    this.inAppUpdate.loadPostUrl("javascript:onError(${errorReport.toJson()})")
                }
            }
            // dismiss the native progress layout
            103 -> {
                // Runs on the UI thread because views are removed here. The fade-out is started
                // and the view is hidden and removed at once.
                this.inAppUpdate.runOnUiThread {
                    val webviewParentLayout = inAppUpdate.findViewById<View>(inAppUpdate.getResourceID("selvolio_main_Webview", "id")) as FrameLayout
                    if (progressLayout?.isVisible == true) {
                        val alpha = AlphaAnimation(1f, 0f)
                        alpha.duration = 300
                        alpha.fillAfter = true
                        progressLayout?.startAnimation(alpha)
                        progressLayout?.visibility = View.GONE
                        webviewParentLayout.removeView(progressLayout)
                        progressLayout = null
                    }

                    // Removes every pending message and drops the shared reference, so later
                    // senders that go through HybridData.inAppUpdateHandler reach nothing.
                    if(HybridData.inAppUpdateHandler != null) {
                        HybridData.inAppUpdateHandler?.removeCallbacksAndMessages(null)
                        HybridData.inAppUpdateHandler = null
                    }
                }
            }
            // Ends the update as successful without the checks. Message 105 chooses this when
            // resources are remote only, which skips copying.
            108 -> this.inAppUpdate.onInAppUpdateFinished(true)
            // copy bundled resources to storage
            5 -> {
                // The spinner is shown only in the non-native layout; the native layout has its
                // own progress view.
                if (HybridConfig.inAppUpdateType != "native") {
                    dialog = SpotsDialog.Builder()
                        .setContext(this.inAppUpdate)
                        .setMessage(this.inAppUpdate.getString(this.inAppUpdate.getResourceID("copying_resource", "string")))
                        .setCancelable(false)
                        .build()
                    this.inAppUpdate.runOnUiThread{ dialog?.show() }
                }
                Constant.Timers.timeOne = System.currentTimeMillis()

                // Assets are extracted only when resources live locally and have changed; the old
                // asset records are deleted first so extraction starts from an empty table.
                // Otherwise success is posted straight to 6.
                if (HybridData.resourceLocationHybridJSIsLocal && HybridData.resourceIsChanged) {
                    HybridData.dbHelper?.assetZipdeleteAll()
                    AssetZipExtractTask(WeakReference(this.inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
                else this.sendWhatWithObject(6, TaskResult(true, null))
            }
            // copying bundled resources finished
            6 -> {
                // Handles the copy result from AssetZipExtractTask or from the shortcut in message
                // 5.
                val result: TaskResult = obj as TaskResult
                if (result.result) {
                    Log.d(tag, "CopyAsset Finish!!")
                    // Reloads the in-memory asset list from the database; the !! throws if
                    // dbHelper is null.
                    HybridData.assetFileList = ArrayList()
                    HybridData.assetFileList!!.addAll(HybridData.dbHelper?.assetZipgetAll()!!)
                    if (HybridConfig.inAppUpdateType != "native" && dialog != null)
                        this.inAppUpdate.runOnUiThread{ dialog?.dismiss() }
                    // Stores the installed versionName under "appVersion", presumably so later
                    // launches can compare it.
                    val info: PackageInfo = this.inAppUpdate.getPackageManager().getPackageInfo(this.inAppUpdate.getPackageName(), 0)
                    this.inAppUpdate.setStringSharedPreference("hybridData", "appVersion", info.versionName!!)
                    // End mark for the "CopyResource Interval" (timeTwo minus timeOne).
                    Constant.Timers.timeTwo = System.currentTimeMillis()
                    // The non-native flow goes on inside the web page loaded from storage, while
                    // the native flow starts the checks directly through message 0.
                    if(HybridConfig.inAppUpdateType != "native") this.inAppUpdate.loadPostUrl("file://${HybridData.storagePath}hybrid_index.html")
                    else this.sendWhat(0)
                }
                else {
                    if (result.hybridError != null) this.sendWhatWithObject(200, result.hybridError)
                    else this.sendWhat(200)
                }
            }

            // Messages 10, 11, 12, 17 and 18 run the matching Utility task with fields taken from
            // the posted model. The non-null assertions throw if a required field is missing, and
            // most of them get this handler to post back to.
            10 -> {
                val unzip: Unzip = obj as Unzip
                Utility.Companion.UnzipTask(unzip.finishStatus, unzip.zipFile!!, unzip.outputDir!!, unzip.error!!, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            11 -> {
                val unzipStream: UnzipStream = obj as UnzipStream
                Utility.Companion.StreamUnzipTask(unzipStream.finishStatus, unzipStream.bufferedStream!!, unzipStream.outputDir!!, unzipStream.error!!, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            12 -> {
                val downloadAndUnzip: DownloadAndUnzip = obj as DownloadAndUnzip
                Utility.Companion.DownloadUnzipTask(downloadAndUnzip.url, downloadAndUnzip.destPath, downloadAndUnzip.zipFile, downloadAndUnzip.resultHandler, downloadAndUnzip.status, downloadAndUnzip.error, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            // Starts the resource refresh task with no result handled in this branch.
            13 -> ResourceRefreshTask(WeakReference(this.inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            // direct download check finished
            14 -> {
                // Direct download result; success marks the copy step done and may complete the
                // update.
                val result: TaskResult = obj as TaskResult
                if (result.result) {
                    this.copyDone = true ; this.finishIfReady()
                }
                else {
                    if (result.hybridError != null) this.sendWhatWithObject(200, result.hybridError)
                    else this.sendWhat(200)
                }
            }
            // ask to reset all downloaded data
            15 -> {
                // Skips the dialog when the activity is already finishing, because a dialog cannot
                // be shown on a closing activity.
                if (!this.inAppUpdate.isFinishing) {
                    androidx.appcompat.app.AlertDialog.Builder(this.inAppUpdate)
                        .setTitle("")
                        .setMessage(this.inAppUpdate.getResourceID("app_init", "string"))
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            HybridData.dbHelper?.directDownloaddeleteAll()
                            HybridData.dbHelper?.assetZipdeleteAll()
                            this.inAppUpdate.delSharedPreference("hybridData")
                            // Confirming deletes the direct-download and asset records, the
                            // "hybridData" preferences and the whole storage directory, then
                            // closes the activity so the next launch starts from nothing.
                            FileUtils.deleteDirectory(File(HybridData.storagePath))
                            this.inAppUpdate.finish()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
                }
            }
            // obj must be a DoDownload with url and destFile set.
            17 -> {
                val download: DoDownload = obj as DoDownload
                Utility.Companion.DownloadTask(download.url!!, download.destFile!!, download.successHandler, download.failHandler, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            18 -> {
                val writeFile: WriteFileFromByteArr = obj as WriteFileFromByteArr
                Utility.Companion.WriteFileTask(writeFile.byteArr, writeFile.destFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            // no network connection
            19 -> {
                // Replaces the stored callback with the one in this message and answers OK at
                // once, so the caller is not left waiting while the user picks an option.
                this.callbackContext = (obj as CallbackContext)
                this.callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.OK))
                if (!this.inAppUpdate.isFinishing) {
                    val builder : androidx.appcompat.app.AlertDialog.Builder = androidx.appcompat.app.AlertDialog.Builder(this.inAppUpdate)
                    // If the start page has loaded before, the user may go on offline: with
                    // refresh policy on, the refresh model is first rebuilt from the database, and
                    // then the update counts as successful. On a first run the only choice is to
                    // close.
                    if (this.inAppUpdate.getBooleanSharedPreference(
                            "hybridData",
                            "startPageFirstLoaded", false
                        )
                    ) {
                        builder.setTitle("")
                            .setMessage(this.inAppUpdate.getResourceID("offline_alert", "string"))
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                if(HybridConfig.refreshUpdatePolicy) HybridData.dbHelper?.updateRefreshModelWithDB()
                                this.inAppUpdate.onInAppUpdateFinished(true)
                            }
                            .setNegativeButton(this.inAppUpdate.getResourceID("error_finish", "string")) { _, _ -> this.inAppUpdate.finish() }
                            .setCancelable(false)
                            .show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
                    } else {
                        builder.setTitle("")
                            .setMessage(this.inAppUpdate.getResourceID("offline_firstexec", "string"))
                            .setPositiveButton(this.inAppUpdate.getResourceID("error_finish", "string")) { _, _ -> this.inAppUpdate.finish() }
                            .setCancelable(false)
                            .show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
                    }
                }
            }
            // in-app update info finished
            20 -> {
                // Result of the in-app update info step; on success it starts the refresh and
                // security checks just as message 0 does when local update is off.
                val result: TaskResult = obj as TaskResult
                if (result.result) {
                    this.iauInfoDone = true
                    if(!HybridConfig.refreshUpdatePolicy && !HybridConfig.securityPolicy) { this.refreshDone = true ; this.securityDone = true }
                    else {
                        if(!HybridConfig.refreshUpdatePolicy) this.refreshDone = true
                        if(!HybridConfig.securityPolicy) this.securityDone = true
                        RefreshUpdateTask(WeakReference(this.inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    // Checks for completion even when no task was started, because both policy
                    // flags may already be true.
                    this.finishIfReady()
                }
                else {
                    if (result.hybridError != null) this.sendWhatWithObject(200, result.hybridError)
                    else this.sendWhat(200)
                }
            }

            // show the native progress layout
            104 -> {
                this.inAppUpdate.runOnUiThread {
                    // Only the native layout adds the progress view, faded in over 300 ms on the
                    // webview parent, and hides the server list.
                    if(HybridConfig.inAppUpdateType == "native") {
                        HybridData.inAppUpdateResID = this.inAppUpdate.getResourceID("selvolio_native_inappupdate", "layout")
                        val webviewParentLayout = this.inAppUpdate.findViewById<View>(this.inAppUpdate.getResourceID("selvolio_main_Webview", "id"))!! as FrameLayout
                        progressLayout = LayoutView(this.inAppUpdate, HybridData.inAppUpdateResID)

                        //Animation
                        val alpha = AlphaAnimation(0f, 1f)
                        alpha.duration = 300
                        alpha.fillAfter = true
                        webviewParentLayout.startAnimation(alpha)

                        webviewParentLayout.addView(progressLayout)
                        this.inAppUpdate.dismissServerListView()
                    }
                    // The image task starts in both layouts, after the layout is added.
                    InAppUpdateImageTask(WeakReference(inAppUpdate)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }

            // in-app update images applied
            105 -> {
                this.inAppUpdate.runOnUiThread {
                    this.inAppUpdate.setInAppUpdateBackgroundImg()
                    this.inAppUpdate.setInAppUpdateProgressImg()
                    this.inAppUpdate.setInAppUpdateCopyrightText()

                    // Sent through the shared handler reference rather than this, so nothing is
                    // sent if that reference was already cleared by 103 or finishIfReady.
                    var finishMsg = Message()
                    // Remote-only resources skip copying and finish at once through 108; otherwise
                    // copying starts with 5.
                    finishMsg.what = if(HybridData.resourceLocationRemoteOnly) 108 else 5
                    HybridData.inAppUpdateHandler?.sendMessage(finishMsg)
                }
            }

            // show the permission request view
            106 -> {
                this.inAppUpdate.runOnUiThread {
                    this.inAppUpdate.dismissServerListView()
                    // obj must be the array of permission names to request.
                    val permissions: Array<String> = msg.obj as Array<String>
                    if (this.permissionView == null) {
                        val webviewParentLayout = this.inAppUpdate.findViewById<View>(this.inAppUpdate.getResourceID("selvolio_main_Webview", "id")) as FrameLayout

                        val alpha = AlphaAnimation(0f, 1f)
                        alpha.duration = 300
                        alpha.fillAfter = true
                        webviewParentLayout.startAnimation(alpha)

                        this.permissionView = View.inflate(this.inAppUpdate, this.inAppUpdate.getResourceID("selvolio_permission", "layout"), null)
                        webviewParentLayout.addView(permissionView)

                        // The image is looked up in the activity after the view is added, and a
                        // portrait or landscape drawable is chosen from the current orientation,
                        // then resized.
                        val imageView = this.inAppUpdate.findViewById<View>(this.inAppUpdate.getResourceID("selvolio_permission_image", "id")) as ImageView?
                        if (permissionView != null && imageView != null) {
                            val resources = this.inAppUpdate.resources
                            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                val permissionDescription: Bitmap = BitmapFactory.decodeResource(resources, this.inAppUpdate.getResourceID("permission_portrait", "drawable"))
                                imageView.setImageBitmap(Utility.resizeBitmapForMaxSize(permissionDescription))
                            } else {
                                val permissionDescription: Bitmap = BitmapFactory.decodeResource(resources, this.inAppUpdate.getResourceID("permission_landscape", "drawable"))
                                imageView.setImageBitmap(Utility.resizeBitmapForMaxSize(permissionDescription))
                            }
                        }

                        permissionView!!.bringToFront()
                    }

                    // The listeners are set again on every 106 message, so the proceed button
                    // always asks for the permissions from the latest message. 55654 is the
                    // request code the activity's permission result will carry.
                    this.inAppUpdate.findViewById<Button>(this.inAppUpdate.getResourceID("permission_proceed", "id"))?.setOnClickListener {
                        ActivityCompat.requestPermissions(this.inAppUpdate, permissions, 55654)
                    }
                    this.inAppUpdate.findViewById<Button>(this.inAppUpdate.getResourceID("permission_abort", "id"))?.setOnClickListener {
                        this.inAppUpdate.finish()
                    }
                }
            }

            // hide the permission request view
            107 -> {
                this.inAppUpdate.runOnUiThread {
                    val webviewParentLayout = this.inAppUpdate.findViewById<View>(this.inAppUpdate.getResourceID("selvolio_main_Webview", "id")) as FrameLayout
                    // Removes the view only when it is visible, then clears the reference so a
                    // later 106 inflates a new one.
                    if(this.permissionView?.isVisible == true) {
                        val alpha = AlphaAnimation(1f, 0.0f)
                        alpha.duration = 300
                        alpha.fillAfter = true
                        this.permissionView?.startAnimation(alpha)
                        this.permissionView?.visibility = View.GONE
                        webviewParentLayout.removeView(this.permissionView)
                        this.permissionView = null
                    }
                }
            }
        }
    }

    /**
     * Finishes only when all three flags are true; if any check is still running, nothing happens
     * and the next completion message calls this again.
     */
    private fun finishIfReady() {
        if (this.refreshDone && this.copyDone && this.securityDone) {
            this.inAppUpdate.setWebviewProgress("IAU_progress_bar", 100f)
            // Clears the flags at once so a late or repeated completion message cannot finish the
            // update a second time.
            this.refreshDone = false ; this.copyDone = false ; this.securityDone = false
            this.progressTask?.cancel() ; this.timer?.cancel()
            this.logTimeIntervals()
            // With security policy on, a new resource map is made and ExpiredFileCleaner runs now
            // and then every SECURITY_RESOURCE_TIMER_PERIOD milliseconds.
            if(HybridConfig.securityPolicy) {
                HybridData.securityResourceData = ConcurrentHashMap()
                HybridData.resourceTimer = Timer()
                HybridData.resourceTimer?.schedule(ExpiredFileCleaner(), 0, Constant.Common.SECURITY_RESOURCE_TIMER_PERIOD)
            }
            this.callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.OK))
            // The shared handler reference is dropped only in the non-native layout; the native
            // layout keeps it for message 103, which removes the progress view and clears it
            // there.
            if(HybridConfig.inAppUpdateType != "native") {
                HybridData.inAppUpdateHandler?.removeCallbacksAndMessages(null) ; HybridData.inAppUpdateHandler = null
            }
            this.inAppUpdate.onInAppUpdateFinished(true)
        }
    }

    /**
     * Logs stage durations in milliseconds from timestamps set across the messages. A stage that
     * did not run in this session leaves its marks unset or stale, so its interval has no meaning.
     */
    private fun logTimeIntervals() {
        val copyResourceTimeInterval = (Constant.Timers.timeTwo - Constant.Timers.timeOne)
        val iauInfoTimeInterval = (Constant.Timers.timeFive - Constant.Timers.timeThree)
        val refreshCheckTimeInterval = (Constant.Timers.timeEight - Constant.Timers.timeSeven)
        // Example: timeOne 1000 (copy start, message 5) and timeFive 4500 (refresh done, message
        // 8) log a whole interval of 3500.
        val wholeCheckTimeInterval = (Constant.Timers.timeFive - Constant.Timers.timeOne)
        Log.d("IAUTimeInterval", "CopyResource Interval = $copyResourceTimeInterval")
        Log.d("IAUTimeInterval", "IAUInfo Interval = $iauInfoTimeInterval")
        Log.d("IAUTimeInterval", "RefreshCheck Interval = $refreshCheckTimeInterval")
        Log.d("IAUTimeInterval", "Whole InAppUpdate Interval = $wholeCheckTimeInterval")
        Log.d("IAUTimeInterval", "##############################################################")
    }

    /**
     * Blocking error dialog built from errorCode, errorMessage and errorSymptom. Finish closes the
     * activity, while retry calls the page's callIAUPlugin to start again.
     */
    private fun showErrorDialog(jsonObject: JSONObject?) {
        if (!this.inAppUpdate.isFinishing) {
            // JSONObject.getString throws JSONException when a key is missing, so the object must
            // hold all three keys.
            androidx.appcompat.app.AlertDialog.Builder(this.inAppUpdate)
                .setTitle("Error : " + jsonObject?.getString("errorCode"))
                .setMessage("Message : " + jsonObject?.getString("errorMessage") + "\n\nReason : " + jsonObject?.getString("errorSymptom"))
                .setPositiveButton(this.inAppUpdate.getResourceID("error_finish", "string")) { _, _ -> this.inAppUpdate.finish() }
                .setNegativeButton(this.inAppUpdate.getResourceID("error_retry", "string")) { _, _ -> this.inAppUpdate.loadPostUrl("javascript:callIAUPlugin()") }
                .setCancelable(false)
                .show().getButton(DialogInterface.BUTTON_NEGATIVE).clearFocus()
        }
    }

    /**
     * Non-native only; the Timer is made lazily and reused between runs.
     */
    private fun startProgressTimer() {
        if(HybridConfig.inAppUpdateType != "native") {
            if (this.timer == null) this.timer = Timer()
            // Cancels any earlier task before scheduling, so only one progress task fires,
            // starting at once and then every 500 ms.
            this.progressTask?.cancel() ; this.progressTask = ProgressTimerTask(0, 100)
            this.timer?.schedule(this.progressTask, 0, 500)
        }
    }

    /**
     * Queues a message with no object on this handler instead of handling it inline, so the
     * current branch finishes first.
     */
    private fun sendWhat(what: Int) {
        val message = Message()
        message.what = what
        this.sendMessage(message)
    }

    /**
     * Same as sendWhat, but attaches obj, which the receiving branch casts to its expected type.
     */
    private fun sendWhatWithObject(what: Int, obj: Any?) {
        val message = Message()
        message.what = what
        message.obj = obj
        this.sendMessage(message)
    }
}
