/*
 * Downloads the custom update archive from HybridConfig.customUpdateURL with an ETag-conditional
 * GET and unpacks it into the websquare folder under HybridData.storagePath. doInBackground runs
 * the request synchronously, but extraction is launched in a separate coroutine, so the task can
 * finish before unpacking does. The ETag stored in the hybridData shared preferences decides
 * whether the body is skipped, and it is replaced only after a successful unpack. Each branch
 * reports what 9 with a TaskResult, carrying an ErrorReport on failure.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import syvitec.selvolio.utility.normalizeUrl
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CustomUpdateTask(
    private val activityRef: WeakReference<InAppUpdate>
) : AsyncTask<String, Any, String>()  {
    private val tag = javaClass.simpleName

    override fun doInBackground(vararg params: String?): String {
        downloadCustomUpdate ()
        return ""
    }

    private fun downloadCustomUpdate() {
        // This path is not written here; it only labels the error reports.
        val filePath = HybridData.storagePath + "custom.zip"
        val f = File(filePath)

        // Defaults to an empty string when nothing is stored yet, and that value is sent as
        // If-None-Match.
        val customUpdateEtag = activityRef.get()!!.getStringSharedPreference("hybridData", "customUpdateEtag", "")
        // Blocking request with a 30 second timeout; the whole body is held in memory as
        // response.data.
        val (_, response, result) = normalizeUrl(HybridConfig.customUpdateURL).httpGet()
            .header("Connection" to "Keep-Alive", "If-None-Match" to customUpdateEtag)
            .timeout(30000).response()
        val responseStatusCode = response.statusCode
        // Checked before the result type, so a not-modified reply counts as success however Fuel
        // classified it.
        if (responseStatusCode == 304) {
            Log.d(tag, "Custom update file is not modified!!")
            sendHandlerMessage(9, TaskResult(true, null))
            return
        }

        if (result is Result.Failure) {
            val filePathOnDevice = f.absolutePath
            val errorDescription = activityRef.get()!!.resources.getString(
                activityRef.get()!!.getResourceID(
                    "error_F003",
                    "string"
                )
            )
            // component2 of the Fuel Result is its error, whose text goes into the report.
            val message = result.component2().toString() // Error Message
            val errFileDownloadFail = ErrorReport(
                filePathOnDevice,
                "F003",
                errorDescription,
                "",
                message,
                "1.Extract Zip Fail",
                "Please Check Custom UpdateZIP File in Server\n2.Check ZIP File Path in Hybrid Config"
            )
            sendHandlerMessage(9, TaskResult(false, errFileDownloadFail))
        } else if (result is Result.Success) {
            val eTag = response.headers["ETag"].firstOrNull()
            // A matching ETag means the stored content is current, so extraction is skipped; when
            // the server sends no ETag the archive is always unpacked.
            if ((eTag != null && (customUpdateEtag == eTag))) {
                sendHandlerMessage(9, TaskResult(true, null))
            } else {
                // The coroutine outlives doInBackground, which returns as soon as it is launched.
                CoroutineScope(Dispatchers.Default)
                    .launch {
                        val fileDownloaded = withContext(
                            CoroutineScope(Dispatchers.Default).coroutineContext
                        ) {
                            // Unpacks the in-memory body with a 6144-byte buffer into storagePath
                            // plus websquare; the returned Boolean picks the branch below.
                            Utility.unzipStream(
                                BufferedInputStream(ByteArrayInputStream(response.data), 6144),
                                HybridData.storagePath + "websquare"
                            )
                        }

                        if (fileDownloaded) {
                            // Saving the ETag only after success means a failed unpack is retried
                            // on the next run.
                            if (eTag != null) {
                                activityRef.get()
                                    ?.setStringSharedPreference("hybridData", "customUpdateEtag", eTag)
                            }
                            sendHandlerMessage(9, TaskResult(true, null))
                        } else {
                            val filePathOnDevice = f.absolutePath
                            // The activity may be gone by now, so the description can be null
                            // here.
                            val errorDescription = activityRef.get()?.let {
                                it.resources.getString(it.getResourceID("error_F003", "string"))
                            }
                            val errFileDownloadFail = ErrorReport(
                                filePathOnDevice,
                                "F003",
                                errorDescription,
                                "",
                                "",
                                "1.Extract Zip Fail",
                                "Please Check Custom UpdateZIP File in Server\n2.Check ZIP File Path in Hybrid Config"
                            )
                            sendHandlerMessage(
                                9,
                                TaskResult(false, errFileDownloadFail)
                            )
                        }
                    }
            }
        }
    }

    /**
     * Puts the code in what and the payload in obj; nothing is sent if the handler is null.
     */
    private fun sendHandlerMessage(index: Int, task: Any) {
        val msg = Message()
        msg.what = index
        msg.obj = task

        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }
}
