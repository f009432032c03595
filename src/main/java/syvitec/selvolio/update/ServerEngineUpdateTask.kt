/*
 * Runs the server-driven engine update. It records the server engine version in HybridData, then
 * puts HybridPluginAll.js and, unless IAU_SKIP_OTHERS_JS is set, HybridPluginAll_ui_4.js into the
 * websquare folder, copying from assets or downloading from HybridConfig.serverUrl. Last, it posts
 * message 12 with a DownloadAndUnzip describing the engine zip, and the handler acts on it. All
 * results travel as Messages on HybridData.inAppUpdateHandler through sendMessage. The downloads
 * finish in Fuel callbacks, so their messages can arrive after 12.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.DownloadAndUnzip
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.HybridResponse
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import syvitec.selvolio.utility.isForEncryption
import syvitec.selvolio.value.Constant
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.nio.charset.Charset

/**
 * The activity is held weakly, so each get()!! throws NullPointerException once the activity has
 * been collected.
 */
class ServerEngineUpdateTask(private val weakActivity: WeakReference<InAppUpdate>) : AsyncTask<String, Void, String>() {
    private val tag = this.javaClass.simpleName

    /**
     * The arguments are not read; all work and reporting happen in updateEngine.
     */
    override fun doInBackground(vararg args: String?): String {
        updateEngine()
        return ""
    }

    private fun updateEngine() {
        // The version is made current and the stored preference is cleared before any file is
        // touched, so both hold even when a later step fails.
        HybridData.engineVersion = HybridData.serverEngineVersion
        HybridData.execEngineUpdateType = Constant.Common.ENGINE_UPDATE_FROM_SERVER
        weakActivity.get()!!.setStringSharedPreference("hybridData", "engineVersion", "")
        // local 에 엔진이 있는 경우
        try {
            /**
             * Engine JS Update : 로컬에서 엔진 업데이트
             */
            val inputStream = weakActivity.get()!!.assets.open("iau/engine/websquare/HybridPluginAll.js")
            // A FileNotFoundException here comes from a missing asset or from a missing websquare
            // folder, and either one leads to the download below.
            val hybridJS = File(HybridData.storagePath + "websquare", "HybridPluginAll.js")
            val output = FileOutputStream(hybridJS)
            IOUtils.copy(inputStream, output)
            output.close()
            reportEngineReady()
        } catch (e: FileNotFoundException) {
            /**
             * Engine JS Update : 외부에서 받아오기
             */
            val url = HybridConfig.serverUrl + "/hybridEngine/javascriptHybrid.wq"
            // responseString returns at once; the lambda runs later on Fuel's callback, after
            // updateEngine may already have sent 12.
            url
                    .httpGet()
                    .timeout(30000)
                    .responseString { _, response, result ->
                        when (result) {
                            is Result.Failure -> {
                                val activity = weakActivity.get()!!
                                val message = activity.resources.getString(activity.getResourceID("error_N003", "string"))
                                val eReport = ErrorReport(url, "N003", message, result.error.exception.message,
                                        Utility.throwableToString(result.error.exception),
                                        "Engine JS Generation Error", "Please Check Server Status or Connection")
                                sendMessage(21, TaskResult(false, eReport))
                            }

                            is Result.Success -> {
                                val webSquaredJS = File(HybridData.storagePath + "websquare", "HybridPluginAll.js")
                                val outputFile = webSquaredJS.parentFile
                                // Creating the folder here covers the case where the asset copy
                                // failed because the folder was absent.
                                if (!outputFile.exists()) {
                                    outputFile.mkdirs()
                                }
                                // Encrypted targets get the decoded string re-encoded in the
                                // default charset, while plain targets get the raw response bytes.
                                if (isForEncryption(webSquaredJS)) {
                                    FileCrypto.encryptBytes(result.value.toByteArray(Charset.defaultCharset()), webSquaredJS)
                                } else {
                                    FileOutputStream(webSquaredJS).also {
                                        it.write(response.data)
                                    }.close()
                                }
                                reportEngineReady()
                            }
                        }
                    }
        }

        // With the flag set, 22 reports success although no file is written.
        if (Constant.Flags.IAU_SKIP_OTHERS_JS) {
            sendMessage(22, TaskResult(true, null))
        } else {
            try {
                Log.d(tag, "HybridPluginAll_ui_4.js star download!!")
                val inputStream = weakActivity.get()!!.assets.open("iau/engine/websquare/HybridPluginAll_ui_4.js")
                val hybridJS = File(HybridData.storagePath + "websquare", "HybridPluginAll_ui_4.js")
                val output = FileOutputStream(hybridJS)
                IOUtils.copy(inputStream, output)
                output.close()
                sendMessage(22, TaskResult(true, null))
            } catch (e: FileNotFoundException) {
                Log.d(tag, "HybridPluginAll_ui_4.js is not exist in local")
                // Only this second script request carries the v=1 and compression=always query
                // parameters.
                val url = HybridConfig.serverUrl + "/hybridEngine/javascriptHybridOthers.wq?v=1&compression=always"
                url.httpGet()
                        .timeout(30000)
                        .responseString { _, response, result ->
                            when (result) {
                                is Result.Failure -> {
                                    val activity = weakActivity.get()!!
                                    val message = activity.resources.getString(activity.getResourceID("error_N003", "string"))
                                    val eReport = ErrorReport(url, "N003", message, result.error.exception.message,
                                            Utility.throwableToString(result.error.exception),
                                            "Engine JS Generation Error", "Please Check Server Status or Connection")
                                    sendMessage(21, TaskResult(false, eReport))
                                }

                                is Result.Success -> {
                                    val webSquaredJS = File(HybridData.storagePath + "websquare", "HybridPluginAll_ui_4.js")
                                    val outputFile = webSquaredJS.parentFile
                                    if (!outputFile.exists()) {
                                        outputFile.mkdirs()
                                    }
                                    if (isForEncryption(webSquaredJS)) {
                                        FileCrypto.encryptBytes(result.value.toByteArray(Charset.defaultCharset()), webSquaredJS)
                                    } else {
                                        FileOutputStream(webSquaredJS).also {
                                            it.write(response.data)
                                        }.close()
                                    }
                                    sendMessage(22, TaskResult(true, null))

                                }
                            }
                        }
            }
        }
        // The zip path joins storagePath and the version with no separator, so storagePath ending
        // in "/" with version 2.1 gives storagePath + "2.1.zip".
        val enginePath = HybridData.storagePath + "websquare"
        val zipFilePath = HybridData.storagePath + HybridData.serverEngineVersion + ".zip"
        val engineZip = File(zipFilePath)
        // The engine URL comes from the shared HybridResponse header. The values 4 and 2 and the
        // F001 report are passed through as they are for the handler's use.
        val resourcesForUnzip = DownloadAndUnzip(
                HybridResponse.instance.responseHeader.engineURL,
                enginePath,
                engineZip,
                4,
                2,
                ErrorReport(HybridResponse.instance.responseHeader.engineURL, "F001",
                        weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_F001", "string")),
                        "",
                        "",
                        "Extract Zip Fail",
                        "Please Check Engine ZIP File in Server"))
        // This is sent on the task thread right after the copies, so it can come before a 21 or 22
        // that is still waiting on a download callback.
        sendMessage(12, resourcesForUnzip)
    }

    /**
     * The asset copy and the download callback both report HybridPluginAll.js success through this
     * method, always as 21.
     */
    private fun reportEngineReady() {
        sendMessage(21, TaskResult(true, null))
    }

    /**
     * The message is dropped when no handler is registered.
     */
    private fun sendMessage(what: Int, obj: Any?) {
        val m = Message()
        m.what = what
        m.obj = obj
        HybridData.inAppUpdateHandler?.sendMessage(m)
    }
}
