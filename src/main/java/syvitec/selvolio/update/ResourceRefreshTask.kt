/*
 * Checks each resource listed in a newline-separated refresh table against its server hash and
 * downloads those that differ or are missing. startRefresh splits the table and hands each
 * "path,hash" line to a pool sized at twice the processor count. Each worker compares the server
 * hash with the stored hash table and, when local copying is enabled, with the bundled resource
 * hashes. Skipped, matching and downloaded lines each call onFileProcessed, which counts
 * completions and posts a success message with code 8 once every line is counted. A failed
 * download stops the pool and posts a failure report under the same code.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import android.util.SparseArray
import com.github.kittinunf.fuel.httpGet
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.ThreadPoolHolder
import syvitec.selvolio.utility.isForEncryption
import syvitec.selvolio.utility.normalizeUrl
import syvitec.selvolio.value.Constant
import org.apache.commons.io.FileUtils
import java.io.File
import java.lang.ref.WeakReference

class ResourceRefreshTask(private val weakActivity: WeakReference<InAppUpdate>) : AsyncTask<String, Void, String>() {

    /**
     * Equals the number of table lines, including empty or malformed ones, so those lines must
     * also be counted for completion to fire.
     */
    private var taskCount: Int = 0
    private var completedCount: Int = 0
    /**
     * Keyed by the hashCode of the file path, and cleared once all lines are processed.
     */
    private var refreshHashTable: SparseArray<String>? = null
    private lateinit var refreshThreadPool: ThreadPoolHolder
    /**
     * Set by the first failed download so that later failures post no further report.
     */
    private var errorReported = false
    private val logTag = javaClass.simpleName

    override fun doInBackground(vararg params: String?): String {
        return startRefresh(*params)
    }

    protected fun startRefresh(vararg params: String?): String {

        val dbHelperForHash = HybridData.dbHelper
        refreshHashTable = dbHelperForHash?.setRefreshHashTableData()

        Constant.timers.timeSeven = System.currentTimeMillis()

        // For example, the line "/js/app.js,abc" yields hashInfo [/js/app.js, abc], and an empty
        // line yields [""], which the subList call rejects.
        val docsRefsSplit = HybridData.refreshTableString!!.split(("\n"))
        taskCount = docsRefsSplit.size
        refreshThreadPool = ThreadPoolHolder(Runtime.getRuntime().availableProcessors() * 2)

        for (docsRefs in docsRefsSplit) {
            try {
                // subList throws for a line without a comma, which is then skipped here and
                // counted as processed.
                val hashInfo = docsRefs.split((",")).subList(0, 2)
                refreshThreadPool.threadPool?.execute(HashEntryRunnable(hashInfo, this))
            } catch (e: IndexOutOfBoundsException) {
                Log.d(logTag, "Refresh Hash Element is not valid!!!!")
                onFileProcessed()
            }
        }
        // Returns before the workers finish; the result reaches the caller only through the
        // handler message.
        return ""
    }

    // Downloads the file unless its local or bundled hash already matches the server hash
    private fun checkFile(fileName: String, serverHash: String) {
        val trimedFileName = fileName

        if (leavesStorage(trimedFileName)) {
            Log.d(logTag, trimedFileName + " [Refresh file path is not valid!!]")
            onFileProcessed()
            return
        }

        val refreshFile = File(HybridData.storagePath + trimedFileName)
        // The lookup uses the hashCode of the slash-normalized path, such as
        // "/css/a.css".hashCode().
        val fileHash = refreshHashTable?.get(trimedFileName.hashCode())?.trim()
        var copyHash = false;
        if (HybridData.localReourceCopyExec) {
            // Bundled hashes are keyed by the path without its leading slash, so "/css/a.css" is
            // looked up as "css/a.css".
            val localServerhash = HybridData.localResourceHash?.get(
                trimedFileName.removePrefix("/").hashCode()
            )?.trim()
            Log.d(logTag, "serverHash = " + serverHash + " ++++++ localHash = " + localServerhash)
            copyHash = serverHash == HybridData.localResourceHash?.get(
                trimedFileName.removePrefix("/").hashCode()
            )?.trim()

        }

        // A bundled-hash match counts as up to date even when the file does not yet exist in
        // storage.
        if (copyHash or (fileHash == serverHash && refreshFile.exists())) {
            Log.d(logTag, trimedFileName + " [Hash is Same!!!]")
            onFileProcessed()
        } else {
            Log.d(logTag, trimedFileName + " [Hash is Different or File is not Exists!! +++++++]  :::" +
                    "  serverHash = " + serverHash + "  ***  fileHash = " + fileHash)
            downloadFile(HybridConfig.serverUrl + trimedFileName, refreshFile)
        }
    }

    private fun leavesStorage(fileName: String): Boolean {
        // Backslashes are converted first so that "a\..\b" is also caught; any segment equal to
        // ".." after trimming rejects the path.
        return fileName.replace("\\", "/").split("/").any { it.trim() == ".." }
    }

    private fun downloadFile(docLink: String, refreshFile: File):Boolean {
        var isSuccess = false
        val dirRefreshFile = refreshFile.parentFile
        if (!dirRefreshFile.exists()) {
            dirRefreshFile.mkdirs()
        }

        val headers = mutableMapOf<String, Any>()
        headers["Connection"] = "Keep-Alive"

        // The request blocks this worker thread for up to 30 seconds.
        val (_, response, result) = normalizeUrl(docLink).httpGet().header(headers).timeout(30000).response()

        val (_, error) = result

        if (error == null) {
            // Files selected by isForEncryption are stored encrypted, and all others are written
            // as raw bytes.
            if (isForEncryption(refreshFile)) {
                FileCrypto.encryptBytes(response.data, refreshFile)
            } else {
                FileUtils.writeByteArrayToFile(refreshFile, response.data)
            }
            onFileProcessed()
            isSuccess = true
        } else {
            Log.d(logTag, "Refresh Check Error +++ " + docLink)
            // The failed file is never counted, so completedCount cannot reach taskCount and no
            // success message follows this failure.
            refreshThreadPool.threadPool?.shutdownNow()

            if (!errorReported) {
                errorReported = true
                val theErrorMsg = weakActivity.get()!!.resources.getString(
                    weakActivity.get()!!.getResourceID("error_F006", "string")
                )
                val theErrorArg = error.toString()
                val theErrorDecCause = "Please Check if there is file exists, File = " + docLink
                val theErrorReport = ErrorReport(docLink, "F006", theErrorMsg, "", theErrorArg,
                    "Refresh File Download Error", theErrorDecCause)

                sendMessage(8, TaskResult(false, theErrorReport))
            }
        }

        return isSuccess
    }

    /**
     * Worker threads call this concurrently, so the increment and the comparison must happen
     * together or the completion branch could be missed or run twice.
     */
    @Synchronized private fun onFileProcessed() {
        completedCount += 1
        if (completedCount == taskCount) {
            refreshHashTable?.clear()

            if(HybridData.localReourceCopyExec){
                // Bundled hashes are dropped after a full run, which turns off the bundled-hash
                // check in later runs.
                HybridData.localResourceHash = null
            }

            Constant.timers.timeEight = System.currentTimeMillis()
            refreshThreadPool.threadPool?.shutdownNow()
            sendMessage(8, TaskResult(true, null))
        }
    }

    /**
     * Code 8 carries both outcomes; the handler tells success from failure by the TaskResult in
     * obj.
     */
    fun sendMessage(message: Int, obj: Any) {
        val msg = Message()
        msg.what = message
        msg.obj = obj
        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }

    private class HashEntryRunnable(private val list: List<String>, private val task: ResourceRefreshTask) : Runnable {

        override fun run() {
            // Backslashes become slashes so the path matches the storage layout and the hash-table
            // keys.
            val fileName = list[0].replace("\\", "/").trim()
            val serverHash = list[1].trim()

            task.checkFile(fileName, serverHash)
        }
    }
}
