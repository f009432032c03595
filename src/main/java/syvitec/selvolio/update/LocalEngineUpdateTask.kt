/*
 * Extracts the bundled engine zip from assets into the websquare folder under
 * HybridData.storagePath, then puts HybridPluginAll.js and HybridPluginAll_ui_4.js into that
 * folder. Each script is copied from assets or, when it is not bundled, downloaded from
 * HybridConfig.serverUrl. doInBackground hands over to runUpdate, which runs doLocalUpdate and
 * then prepareEngineScripts. The extraction waits on its write pool before returning, so a script
 * copied afterwards replaces any file of the same name that the zip produced, and the scripts are
 * prepared even when extraction failed. Every outcome reaches the caller only as a Message on
 * HybridData.inAppUpdateHandler, and the two Fuel response handlers post from their own callbacks
 * after the task has returned.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.ThreadPoolHolder
import syvitec.selvolio.utility.Utility
import syvitec.selvolio.utility.isForEncryption
import syvitec.selvolio.value.Constant
import org.apache.commons.io.IOUtils
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Runs the engine update off the main thread and reports each stage to
 * HybridData.inAppUpdateHandler: what 4 is the engine zip extraction, 21 is HybridPluginAll.js and
 * 22 is HybridPluginAll_ui_4.js. The activity is held weakly, so each get()!! throws once it has
 * been collected.
 */
class LocalEngineUpdateTask(private val weakActivity: WeakReference<InAppUpdate>) : AsyncTask<Any, Any, Any>() {
    private val className: String = javaClass.simpleName

    /**
     * The returned value is always an empty string, so nothing useful reaches onPostExecute and
     * callers learn results only from handler messages.
     */
    override fun doInBackground(vararg params: Any?): Any {
        // The task is run without parameters, as an Object array, so they are turned into strings
        // rather than cast.
        return runUpdate(*params.map { it.toString() }.toTypedArray())
    }

    @Suppress("UNUSED_PARAMETER")
    protected fun runUpdate(vararg args: String): String {

        // local engine update
        doLocalUpdate()

        // prepare plugin scripts (update type is set above, so this always runs)
        prepareEngineScripts()

        return ""
    }

    /**
     * Records the bundled engine version as current and clears the stored engine version
     * preference before extracting.
     */
    private fun doLocalUpdate() {
        // The version becomes current in shared HybridData before extraction starts, so it stays
        // set even when the extraction then fails.
        HybridData.engineVersion = HybridData.localEngineVersion
        HybridData.execEngineUpdateType = Constant.Common.ENGINE_UPDATE_FROM_LOCAL
        weakActivity.get()!!.setStringSharedPreference("hybridData", "engineVersion", "")
        Log.d(className, "doLocalUpdate!!!!!")
        extractLocalEngineZip()
    }

    /**
     * Only the last .zip under iau/engine in list order is used, and the suffix match ignores
     * case. If there is no zip, or the list is null, the same F001 error is posted as for a failed
     * extraction.
     */
    private fun extractLocalEngineZip() {
        var zipFileName = ""
        val assetManager = weakActivity.get()!!.assets
        assetManager.list("iau/engine")?.let {
            val filtered = it.filter { file ->
                file.endsWith(".zip", true)
            }
            // The loop overwrites on each pass, so with assets a.zip and b.zip in that list order
            // the name ends as b.zip.
            for (name in filtered) {
                zipFileName = name
            }
        }

        if (zipFileName.isNotBlank()) {
            // On the success path unzipTo closes this stream through its ZipInputStream.
            val bis = BufferedInputStream(assetManager.open("iau/engine/${zipFileName}"))
            // storagePath is joined with no separator, so it has to end with one for websquare to
            // sit inside it; storagePath "/x/" gives "/x/websquare".
            val result = unzipTo(bis, HybridData.storagePath + "websquare")
            if (result) {
                // The same what code 4 carries success here and the ErrorReport in the failure
                // branches, so the handler tells them apart by the TaskResult.
                postToHandler(4, TaskResult(true))
            } else {
                // The reported file name comes from localEngineVersion, not from the asset name
                // that was opened.
                val fileName = HybridData.localEngineVersion + ".zip"
                val errorMessage = weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_F001", "string"))
                val errorReport = ErrorReport(fileName, "F001", errorMessage, "", "", "Extract Zip Fail", "Please Check Engine ZIP File in Asset/iau/")
                postToHandler(4, TaskResult(false, hybridError = errorReport))
            }
        } else {
            // This builds the same report as the failed-extraction branch, so the handler cannot
            // tell a missing zip from a broken one.
            val fileName = HybridData.localEngineVersion + ".zip"
            val errorMessage = weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_F001", "string"))
            val errorReport = ErrorReport(fileName, "F001", errorMessage, "", "", "Extract Zip Fail", "Please Check Engine ZIP File in Asset/iau/")
            postToHandler(4, TaskResult(false, hybridError = errorReport))
        }
    }

    /**
     * Each script is copied from assets when bundled. Only a missing asset (FileNotFoundException)
     * falls back to a server download; other IOExceptions propagate. Downloads complete
     * asynchronously, so message 21 can arrive after 22.
     */
    private fun prepareEngineScripts() {
        // PluginAll 파일 준비
        var bExist = true
        try {
            val assetManager = weakActivity.get()!!.assets
            val inputStream = assetManager.open("iau/engine/websquare/HybridPluginAll.js")
            // This overwrites any HybridPluginAll.js that the zip extraction left in the folder.
            val outputFile = File(HybridData.storagePath + "websquare", "HybridPluginAll.js")
            val outputStream = FileOutputStream(outputFile)

            IOUtils.copy(inputStream, outputStream)
            outputStream.close()
            // Message 21 is posted only after the output is closed, so this path never reports a
            // half-written file.
            notifyPluginAllReady()

        } catch (e: FileNotFoundException) {
            // FileOutputStream also throws FileNotFoundException when the websquare folder cannot
            // be opened, so that case falls back to the download as well, and the download handler
            // creates the folder.
            bExist = false
        }

        if (!bExist) {
            val url = HybridConfig.serverUrl + "/hybridEngine/javascriptHybrid.wq"
            // 30000 ms gives 30 seconds for connect and read.
            url.httpGet()
                .timeout(30000)
                .responseString(EngineJsResponseHandler(url))
        }

        // Others. 파일 준비
        if (Constant.Flags.IAU_SKIP_OTHERS_JS) {
            // With the flag set, 22 reports success although no file is written, and the method
            // returns without touching the second script.
            postToHandler(22, TaskResult(true))
            return
        }

        // Reset so the outcome for the first script does not decide the second.
        bExist = true
        try {
            val assetManager = weakActivity.get()!!.assets
            val inputStream = assetManager.open("iau/engine/websquare/HybridPluginAll_ui_4.js")
            val outputFile = File(HybridData.storagePath + "websquare", "HybridPluginAll_ui_4.js")
            val outputStream = FileOutputStream(outputFile)

            IOUtils.copy(inputStream, outputStream)
            outputStream.close()
            postToHandler(22, TaskResult(true))

        } catch (e: FileNotFoundException) {
            Log.d(className, "HybridPluginAll_ui_4.js is not exist in local")
            bExist = false
        }

        if (!bExist) {
            // Only this second request carries the v=1 and compression=always query parameters.
            val url = HybridConfig.serverUrl + "/hybridEngine/javascriptHybridOthers.wq?v=1&compression=always"
            url.httpGet()
                .timeout(30000)
                .responseString(OthersJsResponseHandler(url))
        }
    }

    /**
     * The asset copy and the download handler both report HybridPluginAll.js through this method,
     * so they report success in the same way.
     */
    private fun notifyPluginAllReady() {
        postToHandler(21, TaskResult(true))
    }

    /**
     * Reads the zip on the calling thread and hands each file's bytes to a pool of writers. It
     * returns true once the whole stream has been read and the pool wait has ended, even when the
     * wait timed out. It returns false only on an IOException or an interrupt.
     */
    private fun unzipTo(bis: BufferedInputStream, destPath: String) : Boolean {
        // Two writer threads per core; 4 cores give 8.
        val threadPoolHolder = ThreadPoolHolder(Runtime.getRuntime().availableProcessors() * 2)
        var result = false
        val start = System.currentTimeMillis()

        // 6 KB (6144 bytes) read chunk.
        val buf = ByteArray(1024 * 6)
        try {
            val dir = File(destPath)
            // mkdir creates only the last level, so the storage folder above it must already
            // exist.
            if(!dir.exists()) dir.mkdir()

            //압축풀기
            val zin = ZipInputStream(bis)
            var ze = zin.nextEntry
            while (ze != null) {
                val name = ze.name
                // Directory entries are made with mkdir only; a deeper missing path is created
                // later by mkdirs for the first file inside it.
                if(ze.isDirectory) {
                    val dirs = File(destPath + File.separator + name)
                    if(!dirs.exists())
                        dirs.mkdir()
                }
                else {

                    // Entry names are appended as they stand, so an entry named js/a.js is written
                    // to destPath/js/a.js.
                    val file = File(destPath + File.separator + name)
                    if(!file.parentFile.exists()) {
                        file.parentFile.mkdirs()
                    }
                    // ZipInputStream is read strictly in sequence. Each entry is buffered fully in
                    // memory so a worker thread can write it while the next entry is read.
                    val bos = ByteArrayOutputStream()
                    var size: Int
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop stops once per entry.
                    while (zin.read(buf).also{size = it} >= 0) {
                        bos.write(buf, 0, size)
                    }
                    val data = bos.toByteArray()
                    bos.flush()
                    bos.close()
                    // Each task gets its own byte array, so the shared buf can be refilled for the
                    // next entry at once.
                    threadPoolHolder.threadPool?.execute(FileWriteTask(file, data))
                }
                ze = zin.nextEntry
            }
            zin.closeEntry()
            zin.close()
            // Waits up to 60 s, then forces shutdown and waits up to another 60 s, so up to about
            // 120 s in all.
            threadPoolHolder.threadPool?.shutdown()
            if (!threadPoolHolder.threadPool!!.awaitTermination(60, TimeUnit.SECONDS)) {
                threadPoolHolder.threadPool?.shutdownNow()
                if (!threadPoolHolder.threadPool!!.awaitTermination(60, TimeUnit.SECONDS)) {
                    Log.d(className, "Thread Pool Finish fail.....")
                }
            }
            Log.d(Utility.TAG, "unzip Done!!")
            // This is set after the pool wait and does not look at what the write tasks did, so
            // true means the archive was read, not that every file was written.
            result = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            threadPoolHolder.threadPool?.shutdownNow()
            // Restores the interrupt flag so callers on this thread still see it.
            Thread.currentThread().interrupt()
        }
        // This logs on every path, failures included, in milliseconds.
        Log.d(className, "local resource unzip time = ${System.currentTimeMillis() - start}")
        return result
    }

    /**
     * When no handler is registered, the message is dropped.
     */
    private fun postToHandler(what: Int, obj: Any?) {
        val msg = Message()
        msg.what = what
        msg.obj = obj
        // The handler is read into a local once, so the null check and the send use the same
        // value.
        val inAppUpdateHandler = HybridData.inAppUpdateHandler
        inAppUpdateHandler?.sendMessage(msg)
    }

    /**
     * Fuel callback for the HybridPluginAll.js download; url is kept only to name the address in
     * the ErrorReport.
     */
    private inner class EngineJsResponseHandler(private val url: String) : (Request, Response, Result<String, FuelError>) -> Unit {
        override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
            handleEngineJsResult(request, response, result)
        }

        private fun handleEngineJsResult(request: Request, response: Response, result: Result<String, FuelError>) {
            when(result) {
                is Result.Failure -> {
                    // A failure posts 21 with N003, the exception message and its stack trace, so
                    // the success path and the failure path share one what code.
                    val errorReport = ErrorReport(url, "N003", weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_N003", "string")), result.error.exception.message, Utility.throwableToString(result.error.exception), "Engine JS Generation Error", "Please Check Server Status or Connection")
                    postToHandler(21, TaskResult(false, hybridError = errorReport))
                }
                is Result.Success -> {
                    // This is the same target as the asset copy, so a download fully replaces any
                    // earlier file.
                    val outputFile = File(HybridData.storagePath + "websquare", "HybridPluginAll.js")
                    // The local extraction may not have created the websquare directory.
                    if (!outputFile.parentFile.exists()) {
                        outputFile.parentFile.mkdirs()
                    }
                    // The encrypted path writes the decoded string re-encoded with the default
                    // charset, while the plain path writes the raw response bytes.
                    if (isForEncryption(outputFile)) {
                        FileCrypto.encryptBytes(result.value.toByteArray(Charset.defaultCharset()), outputFile)
                    } else {
                        val outputStream = FileOutputStream(outputFile)
                        outputStream.write(response.data)
                        outputStream.close()
                    }
                    notifyPluginAllReady()
                }
            }
        }
    }

    /**
     * Same flow as EngineJsResponseHandler, but for HybridPluginAll_ui_4.js, and it reports both
     * outcomes under 22.
     */
    private inner class OthersJsResponseHandler(private val url: String) : (Request, Response, Result<String, FuelError>) -> Unit {
        override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
            handleOthersJsResult(request, response, result)
        }

        private fun handleOthersJsResult(request: Request, response: Response, result: Result<String, FuelError>) {
            when(result) {
                is Result.Failure -> {
                    val errorReport = ErrorReport(url, "N003", weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_N003", "string")), result.error.exception.message, Utility.throwableToString(result.error.exception), "Engine JS Generation Error", "Please Check Server Status or Connection")
                    postToHandler(22, TaskResult(false, hybridError = errorReport))
                }
                is Result.Success -> {
                    val outputFile = File(HybridData.storagePath + "websquare", "HybridPluginAll_ui_4.js")
                    if (!outputFile.parentFile.exists()) {
                        outputFile.parentFile.mkdirs()
                    }
                    if (isForEncryption(outputFile)) {
                        FileCrypto.encryptBytes(result.value.toByteArray(Charset.defaultCharset()), outputFile)
                    } else {
                        val outputStream = FileOutputStream(outputFile)
                        outputStream.write(response.data)
                        outputStream.close()
                    }
                    postToHandler(22, TaskResult(true))
                }
            }
        }
    }
}
