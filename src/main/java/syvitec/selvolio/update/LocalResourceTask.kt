/*
 * Decides on a background thread whether the engine zip bundled under the assets folder
 * iau/resource must be unpacked again, and unpacks it into HybridData.storagePath when it must. A
 * checksum read from a bundled .MD5 asset is compared with the one kept in the activity's
 * "hybridData" shared preferences. Extraction reads each zip entry into memory on this thread and
 * hands the bytes to a thread pool that writes or encrypts the files. The outcome is posted as a
 * TaskResult to HybridData.inAppUpdateHandler, and HybridData fields carry state between these
 * steps. The activity is held weakly and dereferenced with !!, so it must stay alive until the
 * task ends.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import android.util.SparseArray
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
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 *
 * asset폴더 내에서 iau폴더 안에 있는 엔진 zip 파일 처리 담당 클래스
 *
 */
class LocalResourceTask(private val weakActivity: WeakReference<InAppUpdate>) : AsyncTask<Any, Any, Any>() {

    private val tag: String = javaClass.simpleName

    override fun doInBackground(vararg params: Any): Any {
        // The task is run without parameters, as an Object array, so they are turned into strings
        // rather than cast. The result is always "", and outcomes reach the handler as what 20 messages.
        return checkLocalResource(params.map { it.toString() }.toTypedArray())
    }

    /**
     * Order matters: the checksum must be compared before extractLocalResource reads
     * localResourceisChanged, and the preference is written only after that call sets
     * localReourceCopyExec. Example: stored "" and bundled "abc" gives changed = true; stored
     * "abc" and bundled "abc" gives false, and nothing is unpacked.
     */
    private fun checkLocalResource(params: Array<String>): String {
        // check localresource MD5 Hash data
        var hasCheckSum = weakActivity.get()!!.getStringSharedPreference("hybridData", "localResourceHash", "")
        // Any read failure returns an empty checksum, which against a non-blank stored hash counts
        // as changed.
        val checkSum = computeLocalChecksum()

        // A blank stored hash (first run) and a differing hash both mark resources changed. Only
        // an equal, non-blank stored hash skips extraction.
        HybridData.localResourceisChanged = when {
            hasCheckSum.isBlank() -> {
                true
            }
            hasCheckSum != checkSum -> {
                true
            }
            else -> {
                false
            }
        }
        extractLocalResource()
        // The new checksum is stored only once its zip is extracted, so a failed or cut extraction
        // is tried again at the next start.
        if (HybridData.localReourceCopyExec) weakActivity.get()!!.setStringSharedPreference("hybridData", "localResourceHash", checkSum)
        return ""
    }

    /**
     *
     * asset폴더 내의 iau폴더 안에 있는 엔진 zip 파일을 확인 후 zip을 해제 하는 함수
     *
     */
    private fun extractLocalResource() {
        // Every branch posts exactly one what 20 message, and every branch except a successful
        // unzip sets localReourceCopyExec false, so the stored hash is left as it was.
        if (HybridData.localResourceisChanged) {

            val assetManager = weakActivity.get()!!.assets
            // Picks the last name ending in .zip, in any case, in the order list returns; the name
            // keeps its extension, and it is blank when there is no match or list returns null.
            val version = assetManager
                    .list("iau/resource")
                    ?.filter { it.endsWith(".zip", true) }
                    ?.findLast { true }
                    ?: ""

            //StorageData Clear
            if (HybridConfig.refreshUpdatePolicy) {
                // A fresh map is made before unzipping so the SHA-1 entries added per file
                // describe only this zip.
                HybridData.localResourceHash = SparseArray<String>()
            }

            if(version.isNotBlank()) {
                //engine 풀기
                val inputStream = assetManager.open("iau/resource/$version")
                // storagePath must be set before this task runs, or the !! throws.
                val copyResult = unzipLocalResource(BufferedInputStream(inputStream), HybridData.storagePath!!)

                if (copyResult) {
                    HybridData.localReourceCopyExec = true
                    postMessage(20, TaskResult(true, null))
                } else {
                    HybridData.localReourceCopyExec = false
                    val menual = "Please Check Engine ZIP File in Asset/iau/"
                    val errorReport = ErrorReport(
                            "$version.zip",
                            "F001",
                            weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_F001", "string")),
                            "",
                            "",
                            "Extract Zip Fail",
                            menual
                    )
                    postMessage(20, TaskResult(false, errorReport))
                }

            } else {
                HybridData.localReourceCopyExec = false
                val menual = "Please Check Engine ZIP File in Asset/iau/"
                val errorReport = ErrorReport(
                        "$version.zip",
                        "F001",
                        weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_F001", "string")),
                        "",
                        "",
                        "Extract Zip Fail",
                        menual
                )
                postMessage(20, TaskResult(true, errorReport))
            }
        } else {
            // Reached when the checksum is unchanged; nothing is unpacked, and the report names
            // HybridData.localEngineVersion instead of an asset file.
            HybridData.localReourceCopyExec = false
            val menual = "Please Check Engine ZIP File in Asset/iau/"
            val errorReport = ErrorReport(
                    "${HybridData.localEngineVersion}.zip",
                    "F001",
                    weakActivity.get()!!.resources.getString(weakActivity.get()!!.getResourceID("error_F001", "string")),
                    "",
                    "",
                    "Extract Zip Fail",
                    menual
            )
            postMessage(20, TaskResult(true, errorReport))
        }
    }

    /**
     *
     * zip 해제 메소드
     *
     */
    private fun unzipLocalResource(it: BufferedInputStream, destinationDirectory: String): Boolean {

        var returned = false
        // The pool is sized at twice the CPU count, e.g. 8 threads on a 4-core device, so earlier
        // files are written while later entries are still being read.
        val poolExecutor = ThreadPoolHolder(Runtime.getRuntime().availableProcessors() * 2)
        val startTime = System.currentTimeMillis()
        try {
            // One 6 KB buffer is reused for every entry; this works because toByteArray gives each
            // writer task its own copy of the bytes.
            val buffer = ByteArray(6 * 1024)

            val destination = File(destinationDirectory)
            if (!destination.exists()) {
                destination.mkdir()
            }

            val zipInputStream = ZipInputStream(it)
            var zipEntry: ZipEntry? = zipInputStream.nextEntry
            // Entries come in stream order; read returns -1 at the end of the current entry, not
            // of the whole zip, which ends the inner loop.
            while (zipEntry != null) {
                val fileName = zipEntry.name
                if (!zipEntry.isDirectory) {
                    val file = File(destinationDirectory + File.separator + fileName)
                    // Parent folders are made here on this thread, because a file entry may come
                    // before its directory entry or have none.
                    val dir = file.parentFile
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    while (true) {
                        val count = zipInputStream.read(buffer)
                        if (count < 0) {
                            break
                        }
                        byteArrayOutputStream.write(buffer, 0, count)
                    }
                    val byteArray = byteArrayOutputStream.toByteArray()
                    byteArrayOutputStream.flush()
                    byteArrayOutputStream.close()
                    poolExecutor.threadPool?.execute(FileWriterTask(file, byteArray))

                    // The key is the String hashCode of the trimmed entry name, e.g.
                    // "a/b.js".hashCode(), and the value is the hex SHA-1 of the uncompressed
                    // bytes.
                    if (HybridConfig.refreshUpdatePolicy) {
                        var szHash = Utility.HashUtils.HexDigest.instance.sha1Hex(byteArray)
                        HybridData.localResourceHash?.append(fileName.trim().hashCode(), szHash)
                    }
                } else {
                    val file = File(destinationDirectory + File.separator + fileName)
                    if (!file.exists()) {
                        file.mkdir()
                    }
                }
                zipEntry = zipInputStream.nextEntry
            }
            zipInputStream.closeEntry()
            zipInputStream.close()
            // shutdown lets queued writes finish; the waits of up to 60 s each, with shutdownNow
            // between them, block this task until the files are written or the time runs out.
            poolExecutor.threadPool?.shutdown()
            if (!poolExecutor.threadPool?.awaitTermination(60, TimeUnit.SECONDS)!!) {
                poolExecutor.threadPool?.shutdownNow()
                if (!poolExecutor.threadPool?.awaitTermination(60, TimeUnit.SECONDS)!!) {
                    Log.d(tag, "Thread Pool Finish fail.....")
                }
            }
            returned = true
            Log.d(Utility.TAG, "unzip Done!!")
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
            poolExecutor.threadPool?.shutdownNow()
            Thread.currentThread().interrupt()
        }
        Log.d(tag, "local resource unzip time = ${System.currentTimeMillis() - startTime}")
        return returned
    }

    /**
     *
     * asset폴더 내의 iau폴더 안에 있는 엔진 zip 파일의 checksum 조회 함수
     *
     */
    private fun computeLocalChecksum(): String {
        var checksum: String
        val assetManager = weakActivity.get()!!.assets
        checksum = ""

        try {
            val files = assetManager.list("iau/resource")

            // A null list throws at !! and, like any failure here, is caught, leaving the checksum
            // blank.
            if (files?.isNotEmpty()!!) {
                // Takes the last name ending in .MD5, in any case, in list order.
                val md5File = files
                        .filter { it.endsWith(".MD5", true) }
                        .findLast { true }
                        ?: ""

                val inputStream = weakActivity.get()!!.assets.open("iau/resource/$md5File")
                // Trimmed so a trailing newline in the asset doesn't make it differ from the
                // stored value.
                checksum = IOUtils.toString(inputStream, "UTF-8").trim()

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        Log.d(tag, "localResourceCheckSum = $checksum")
        return checksum
    }

    /**
     * With no handler set, the safe call drops the message without error.
     */
    private fun postMessage(what: Int, obj: Any) {
        val msg = Message()
        msg.what = what
        msg.obj = obj
        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }

    /**
     * Runs on a pool thread; each task owns its file and byte array, so tasks share no state.
     * isForEncryption decides per file whether the bytes go through FileCrypto or are written as
     * they are.
     */
    private class FileWriterTask(private val file: File, private val bytes: ByteArray) : Runnable {
        override fun run() {
            if (isForEncryption(file)) {
                FileCrypto.encryptStream(ByteArrayInputStream(bytes), file)
            } else {
                FileUtils.writeByteArrayToFile(file, bytes)
            }
        }
    }
}
