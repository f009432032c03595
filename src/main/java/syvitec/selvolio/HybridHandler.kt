/*
 * Receives messages on the thread whose Looper was current when the handler was built, and
 * switches on msg.what to either show a dialog or start a background task. Codes 17, 18, 10, 11
 * and 12 each cast msg.obj to one payload model and start the matching task on
 * AsyncTask.THREAD_POOL_EXECUTOR, so several tasks can run in parallel. Codes 201 and 15 open
 * non-cancelable dialogs whose buttons act on the held activity. Any other code is ignored.
 */
package syvitec.selvolio

import android.os.AsyncTask
import android.os.Handler
import android.os.Message
import androidx.appcompat.app.AlertDialog
import syvitec.selvolio.activity.SelvoLio
import syvitec.selvolio.model.DoDownload
import syvitec.selvolio.model.DownloadAndUnzip
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.Unzip
import syvitec.selvolio.model.UnzipStream
import syvitec.selvolio.model.WriteFileFromByteArr
import syvitec.selvolio.utility.Utility.Companion.DownloadTask
import syvitec.selvolio.utility.Utility.Companion.DownloadUnzipTask
import syvitec.selvolio.utility.Utility.Companion.StreamUnzipTask
import syvitec.selvolio.utility.Utility.Companion.UnzipTask
import syvitec.selvolio.utility.Utility.Companion.WriteFileTask
import org.apache.commons.io.FileUtils
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference

class HybridHandler(activity: WeakReference<SelvoLio>) : Handler() {
    private val className = this.javaClass.simpleName
    /**
     * The weak reference is read once, at construction, so from then on the handler keeps the
     * activity strongly; if the reference is already cleared, the !! throws NullPointerException
     * when the handler is created.
     */
    private val activity: SelvoLio = activity.get()!!
    override fun handleMessage(msg: Message) {
        val obj = msg.obj
        // If a payload has the wrong type for its code, the cast throws ClassCastException. If a
        // field used with !! is null, it throws NullPointerException. Both happen on the handler
        // thread, before any task starts.
        when (msg.what) {
            // show an error dialog
            201 -> showError(obj as JSONObject?)
            // ask to clear all stored hybrid data
            15 -> {
                // The dialog cannot be dismissed by back or outside taps, so the user must pick OK
                // or cancel. Only OK clears the stored data. A null dbHelper skips both table
                // deletions.
                AlertDialog.Builder(activity)
                    .setTitle("")
                    .setMessage(activity.getResourceID("app_init", "string"))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        HybridData.dbHelper?.directDownloaddeleteAll()
                        HybridData.dbHelper?.assetZipdeleteAll()
                        activity.delSharedPreference("hybridData")
                        // deleteDirectory returns quietly when the path does not exist. If it
                        // cannot remove a file, it throws IOException, and then the finish call
                        // below never runs.
                        FileUtils.deleteDirectory(File(HybridData.storagePath))
                        activity.finish()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show().getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
            }
            17 -> {
                val download = obj as DoDownload
                DownloadTask(
                    download.url!!,
                    download.destFile!!,
                    download.successHandler,
                    download.failHandler,
                    this
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            18 -> {
                val writeFile = obj as WriteFileFromByteArr
                WriteFileTask(
                    writeFile.byteArr,
                    writeFile.destFile
                )
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            10 -> {
                val unzip = msg.obj as Unzip
                UnzipTask(
                    unzip.finishStatus,
                    unzip.zipFile!!,
                    unzip.outputDir!!,
                    unzip.error!!,
                    this
                )
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            11 -> {
                val unzipStream = msg.obj as UnzipStream
                StreamUnzipTask(
                    unzipStream.finishStatus,
                    unzipStream.bufferedStream!!,
                    unzipStream.outputDir!!,
                    unzipStream.error!!,
                    this
                )
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
            12 -> {
                val downloadAndUnzip = obj as DownloadAndUnzip
                DownloadUnzipTask(
                    downloadAndUnzip.url,
                    downloadAndUnzip.destPath,
                    downloadAndUnzip.zipFile,
                    downloadAndUnzip.resultHandler,
                    downloadAndUnzip.status,
                    downloadAndUnzip.error,
                    this
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    /**
     * With a null json, every json?.getString yields null, so the dialog text reads "Error : null"
     * and so on. A present object that lacks one of the three keys makes getString throw
     * JSONException before the dialog appears. Retry keeps the activity open and runs the script
     * URL through loadPostUrl.
     */
    private fun showError(json: JSONObject?) {
        AlertDialog.Builder(activity)
            .setTitle("Error : " + json?.getString("errorCode"))
            .setMessage(
                "Message : " + json?.getString("errorMessage")
                        + "\n\nReason : " + json?.getString("errorSymptom")
            )
            .setPositiveButton(activity.getResourceID("error_finish", "string")) { _, _ ->
                activity.finish()
            }
            .setNegativeButton(activity.getResourceID("error_retry", "string")) { _, _ ->
                activity.loadPostUrl("javascript:callIAUPlugin()")
            }
            .setCancelable(false)
            .show().getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
    }
}
