/*
 * Background jobs and helpers that move content onto local storage. AsyncTask subclasses unzip an
 * archive file or stream, copy a bundled asset tree, download a file, download and unzip, or write
 * bytes. Most of them report to a caller-supplied Handler with a Message whose what is a
 * caller-chosen code and whose obj is usually a TaskResult. Every extraction path resolves entry
 * names through zipEntryFile, so no entry lands outside the output directory, and files that
 * isForEncryption selects go through FileCrypto instead of plain writes. Failed download-and-unzip
 * attempts are retried by posting a new request back to the same Handler, counted in the shared
 * per-URL map. Side helpers compare engine version strings, shrink oversized bitmaps and build
 * SHA-1 hex digests.
 */
package syvitec.selvolio.utility

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Message
import com.github.kittinunf.fuel.httpDownload
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.model.DownloadAndUnzip
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.TaskResult
import org.apache.commons.io.FileUtils
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

class Utility {

    companion object {

        val TAG = (Utility::class as Any).javaClass.simpleName

        /**
         * Failure counts keyed by download URL, shared by every DownloadUnzipTask in the process.
         * It is a concurrent map because tasks update it from their background threads. An entry
         * is created on the first failed attempt and removed on success or when a download failure
         * is given up.
         */
        val retryCountHashMap = ConcurrentHashMap<String, Int>()


        /**
         * Extracts a zip that arrives as a stream into outputDir on a background thread. It then
         * posts msgWhat with TaskResult(true, null) on success, or with TaskResult(false, error)
         * after unzipStream2 has stored the stack trace in error.
         */
        class StreamUnzipTask(private val msgWhat: Int,
                              private val inputStream : BufferedInputStream,
                              private val outputDir : String,
                              private val error: ErrorReport,
                              private val resultHandler : Handler) : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg params: String?): String? {

                if(unzipStream2(inputStream, outputDir)) {
                    val msg = Message()
                    msg.what = msgWhat
                    msg.obj = TaskResult(true, null)
                    resultHandler.sendMessage(msg)
                }
                else {
                    Log.d(TAG, "unzipFail...")
                    val msg = Message()
                    msg.what = msgWhat
                    msg.obj = TaskResult(false, error)
                    resultHandler.sendMessage(msg)
                }

                return null
            }

            // Walks the entries in stream order, creating directories and copying each file
            // through one shared 6 KB buffer; encrypted files receive the zip stream positioned at
            // the current entry. Any IOException, including a path-escape rejection from
            // zipEntryFile, stops extraction, leaves the files already written in place and
            // returns false.
            private fun unzipStream2(inputStream: BufferedInputStream, outputDir: String): Boolean {

                val BUFFER = 6 * 1024

                val data = ByteArray(BUFFER)

                var unzipResult = false

                try {
                    val outDirObj = File(outputDir)
                    if(!outDirObj.exists()) {
                        outDirObj.mkdir()
                    }

                    val zipInputStream = ZipInputStream(inputStream)
                    var entry : ZipEntry?
                    while (true) {
                        entry = zipInputStream.nextEntry
                        if(entry == null)
                            break

                        val name = entry.name

                        if (entry.isDirectory) {
                            val fmd = zipEntryFile(outputDir, name)
                            if(!fmd.exists())
                                fmd.mkdir()
                        } else {
                            val fmd = zipEntryFile(outputDir, name)
                            // An archive may hold file entries without matching directory entries,
                            // so each file's parent chain is created on demand.
                            if(!fmd.parentFile.exists())
                                fmd.parentFile.mkdirs()

                            if(!isForEncryption(fmd)) {

                                val fileOutputStream = FileOutputStream(fmd)

                                var len = 0
                                while (true) {
                                    // read returns -1 at the end of the current entry, not the
                                    // whole archive, so this loop copies exactly one file.
                                    len = zipInputStream.read(data)
                                    if (len < 0)
                                        break

                                    fileOutputStream.write(data, 0, len)
                                }
                                fileOutputStream.flush()
                                fileOutputStream.close()
                            } else {
                                FileCrypto.encryptStream(zipInputStream, fmd)
                            }
                        }
                    }

                    zipInputStream.closeEntry()

                    zipInputStream.close()

                    Log.d(TAG, "unzip Done!!")

                    unzipResult = true
                } catch (e: IOException) {
                    e.printStackTrace()
                    error.errorLog = exceptionToString(e)
                }

                return unzipResult
            }

        }


        /**
         * Extracts a zip file on disk into outputDir, publishing fractional progress as strings,
         * and posts msgWhat with a TaskResult in the same way StreamUnzipTask does. The archive
         * file is deleted when extraction ends, whether it succeeded or not.
         */
        class UnzipTask(private val msgWhat: Int,
                        private val zipFile: String,
                        private val outputDir: String,
                        private val error: ErrorReport,
                        private val resultHandler: Handler) : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg params: String?): String? {
                Log.d("UNZIP", "unzip start!!! file = " + zipFile)

                if(unzipFile(zipFile, outputDir)) {
                    Log.d(TAG, "unzipSuccess!! file = " + zipFile)
                    val msg = Message()
                    msg.what = msgWhat
                    msg.obj = TaskResult(true, null)
                    resultHandler.sendMessage(msg)
                } else {
                    Log.d(TAG, "unzipFail...")
                    val msg = Message()
                    msg.what = msgWhat
                    msg.obj = TaskResult(false, error)
                    resultHandler.sendMessage(msg)
                }
                return null
            }

            private fun unzipFile(file: String, outputDir: String): Boolean {

                val BUFFER = 6 * 1024

                val data = ByteArray(BUFFER)

                var unzipResult = false

                try {
                    val outDirObj = File(outputDir)
                    if(!outDirObj.exists()) {
                        outDirObj.mkdir()
                    }

                    // ZipFile is opened only to count entries for the progress denominator; the
                    // extraction itself reads the file again, sequentially, through
                    // ZipInputStream.
                    val zf = ZipFile(file)
                    val total = zf.size()
                    var loaded = 0
                    var prevLoaded = 0.0f

                    val inputStream = FileInputStream(file)
                    val zipInputStream = ZipInputStream(inputStream)
                    var entry : ZipEntry?
                    while (true) {
                        entry = zipInputStream.nextEntry

                        if(entry == null)
                            break

                        val name = entry.name

                        if (entry.isDirectory) {
                            val fmd = zipEntryFile(outputDir, name)
                            if(!fmd.exists())
                                fmd.mkdir()
                        } else {
                            val fmd = zipEntryFile(outputDir, name)
                            if(!fmd.parentFile.exists())
                                fmd.parentFile.mkdirs()


                            if(!isForEncryption(fmd)) {
                                val fileOutputStream = FileOutputStream(fmd)

                                var len = 0
                                while (true) {
                                    len = zipInputStream.read(data)
                                    if (len < 0)
                                        break

                                    fileOutputStream.write(data, 0, len)
                                }
                                fileOutputStream.flush()
                                fileOutputStream.close()
                            } else {
                                FileCrypto.encryptStream(zipInputStream, fmd)
                            }
                        }

                        // Progress counts entries, directories included, against total. With total
                        // = 250, entry 3 gives 0.012 and is published; the next publish then needs
                        // a ratio above 0.022, which entry 6 (0.024) reaches. prevLoaded holds the
                        // last published ratio, not the last computed one.
                        loaded++

                        val ratio = loaded.toFloat() / total

                        // report progress only when it advanced by more than 1%
                        if(prevLoaded + 0.01f < ratio) {
                            val progress = ratio.toString()
                            publishProgress(progress)
                            prevLoaded = ratio
                        }
                    }

                    zipInputStream.closeEntry()

                    zipInputStream.close()

                    inputStream.close()

                    Log.d(TAG, "unzip Done!!")

                    unzipResult = true
                } catch (e: IOException) {
                    e.printStackTrace()
                    error.errorLog = exceptionToString(e)
                    unzipResult = false

                } finally {
                    // The delete runs in finally, so a failed extraction also removes the source
                    // archive, and a retry cannot use the same file.
                    File(file).delete()
                }

                return unzipResult
            }

        }


        /**
         * Copies the asset tree under assetRoot into destPath, keeping its layout except that the
         * www level right after destPath is dropped. It then posts msgWhat with TaskResult(true,
         * null) or TaskResult(false, null); the failure result carries no error report.
         */
        class AssetCopyTask(private val assets : AssetManager,
                            private val assetRoot : String,
                            private val destPath : String,
                        private val msgWhat: Int,
                            private val resultHandler : Handler) : AsyncTask<String, String, String>() {

            /**
             * Progress state used only at the top level of copyAssetTree: totalFiles is the number
             * of direct children of assetRoot, and copiedFiles counts how many of those subtrees
             * are finished.
             */
            private var totalFiles = 0
            private var copiedFiles = 0
            private var progress = 0.0f


            override fun doInBackground(vararg params: String?): String? {

                return copyAssetsInBackground(*params)
            }

            override fun onPostExecute(result: String?) {

                logFinish(result)
            }

            override fun onPreExecute() {
                Log.d(TAG, "===Asset Copy Start===")
                super.onPreExecute()
            }

            /**
             * Creates the storage path's websquare directory first if it is missing, then runs the
             * recursive copy and reports the outcome through resultHandler. The returned empty
             * string is what onPostExecute receives.
             */
            open protected fun copyAssetsInBackground(vararg params: String?): String {


                val file = File(HybridData.storagePath + "websquare")
                if(!file.exists())
                    file.mkdir()

                if (copyAssetTree(assetRoot)) {
                    Log.d(TAG, "assetCopySuccess!!")
                    val msg = Message()
                    msg.what = msgWhat
                    msg.obj = TaskResult(true, null)
                    resultHandler.sendMessage(msg)
                } else {
                    Log.d(TAG, "assetCopyFail...")

                    val msg = Message()
                    msg.what = msgWhat
                    msg.obj = TaskResult(false, null)
                    resultHandler.sendMessage(msg)
                }
                return ""
            }

            open protected fun logFinish(result: String?) {
                super.onPostExecute(result)
                Log.d(TAG, "===Asset Copy Finish===")
            }

            /**
             * Recursively copies path. AssetManager.list returns an empty array for a file, so an
             * empty result means a single file is copied; otherwise the matching directory is
             * created and each child is visited. It returns false only when listing at this level
             * throws IOException.
             */
            private fun copyAssetTree(path : String): Boolean {

                var result = false

                try {
                    val childList = assets.list(path) ?: throw NullPointerException()

                    if (path == assetRoot) {
                        totalFiles = childList.size
                    }

                    if (childList.isEmpty()) {
                        copyAssetFile(path)
                    } else {
                        // Drops the www level from the destination. With destPath "/x/" and path
                        // "www/css", "/x/www/css" becomes "/x//css", which File resolves to
                        // /x/css.
                        var fullPath = destPath + path
                        if (fullPath.contains(destPath + "www")) {
                            fullPath = fullPath.replace(destPath + "www", destPath)
                        }
                        Log.d(TAG, "fullPath = $fullPath")
                        val f = File(fullPath)
                        // A plain mkdir is enough because the recursion creates each directory
                        // before it visits the children, provided the parent of the root
                        // destination already exists.
                        if (!f.exists()) {
                            f.mkdir()
                        }

                        for (child in childList) {
                            copyAssetTree(path + "/" + child)

                            // Only children of the root advance progress, each after its whole
                            // subtree is copied. With 200 top-level children, child 3 (0.015) is
                            // the first to publish; the next publish needs a ratio above 0.025, so
                            // child 5 (exactly 0.025) is skipped and child 6 (0.03) publishes.
                            if (path == assetRoot) {
                                copiedFiles++

                                val ratio = copiedFiles.toFloat() / totalFiles

                                if (progress + 0.01f < ratio) {
                                    // The local string shadows the field, which is why the
                                    // published ratio is stored through this.progress.
                                    val progress = ratio.toString()
                                    publishProgress(progress)
                                    this.progress = ratio
                                }

                            }

                        }
                    }

                    result = true
                } catch (e: IOException) {
                    Log.e("tag", "I/O Exception")
                }

                return result
            }

            /**
             * Streams one asset to its mapped destination path in 6 KB chunks, dropping the www
             * level as copyAssetTree does. Any exception is printed and swallowed, so a file that
             * fails to copy does not change the task's reported result.
             */
            private fun copyAssetFile(fileName: String) {

                try {
                    val `in` = assets.open(fileName)

                    var fullPath = destPath + fileName
                    if (fullPath.contains(destPath + "www")) {
                        fullPath = fullPath.replace(destPath + "www", destPath)
                    }
                    val out = FileOutputStream(fullPath)
                    val buffer = ByteArray(6 * 1024)
                    while (true) {
                        val data = `in`.read(buffer)
                        if (data < 0) break
                        out.write(buffer, 0, data)
                    }
                    `in`.close()
                    out.flush()
                    out.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

        }

        /**
         * Downloads url and stores the body at destFile, encrypted when isForEncryption selects
         * it, then posts successHandler; a failed request posts failHandler instead. Both messages
         * carry only what, with no obj.
         */
        class DownloadTask(private val url : String,
                           private val destFile : File,
                           private val successHandler: Int,
                           private val failHandler: Int,
                           private val resultHandler : Handler) : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg params: String?): String? {

                return downloadInBackground(*params)
            }

            open protected fun downloadInBackground(vararg params: String?): String {
                downloadFile()

                return ""
            }

            private fun downloadFile(): Unit {

                if(!destFile.parentFile.exists())
                    destFile.parentFile.mkdirs()

                // The request uses a 30-second timeout. The file is written inside the response
                // callback, so success is posted only after the bytes are on disk.
                url.httpDownload()
                        .timeout(30000)
                        .response { _, response, result ->

                            when(result) {
                                is Result.Failure -> {
                                    Log.d(TAG, "Download Fail.... - File = " + destFile.absolutePath)

                                    val msg = Message()
                                    msg.what = failHandler
                                    resultHandler.sendMessage(msg)
                                }
                                is Result.Success -> {
                                    if(isForEncryption(destFile)) {
                                        val bais = ByteArrayInputStream(response.data)
                                        FileCrypto.encryptStream(bais, destFile)
                                    } else
                                        FileUtils.writeByteArrayToFile(destFile, response.data)


                                    val msg = Message()
                                    msg.what = successHandler
                                    resultHandler.sendMessage(msg)
                                }
                            }
                        }
            }

        }

        /**
         * Downloads a zip with a GET request, extracts it into destPath with unzipStream and posts
         * successWhat with a TaskResult. Download and extraction failures go through shouldRetry.
         * When retries run out, or anything throws, a failure TaskResult carrying error is posted;
         * its errorLog is set from the failure body or the thrown stack trace where the path
         * provides one.
         */
        class DownloadUnzipTask(private val url: String,
                                private val destPath: String,
                                private val zipFile: File,
                                private val successWhat: Int,
                                private val failWhat: Int,
                                private val error: ErrorReport,
                                private val resultHandler : Handler) : AsyncTask<String, String, String>() {

            override fun doInBackground(vararg params: String?): String? {

                return downloadInBackground(*params)
            }

            open protected fun downloadInBackground(vararg params: String?): String {
                try {
                    // If issuing the request throws MalformedURLException, the same request is
                    // sent once more to normalizeUrl(url); any other exception falls through to
                    // the outer catch.
                    val (request, response, result) = try {
                        url.httpGet()
                                .header("Connection" to "Keep-Alive")
                                .timeout(30000)
                                .response()
                    } catch (e: MalformedURLException) {
                        val normalizedUrl = normalizeUrl(url)
                        normalizedUrl.httpGet()
                                .header("Connection" to "Keep-Alive")
                                .timeout(30000)
                                .response()
                    }

                    // The whole body is held in memory and wrapped as a buffered stream, so the
                    // pooled unzipStream overload can extract it.
                    result.fold(success = { data ->
                        val bis = BufferedInputStream(ByteArrayInputStream(response.data), 6 * 1024)
                        if (unzipStream(bis, destPath)) {

                            val successMsg = Message()
                            successMsg.what = successWhat
                            successMsg.obj = TaskResult(true, null)
                            resultHandler.sendMessage(successMsg)

                            // Success clears this URL's failure count, so a later download of it
                            // starts fresh.
                            retryCountHashMap.remove(url)

                        } else {

                            // When shouldRetry schedules another attempt, this task posts nothing
                            // and ends; the rescheduled request reports the result instead.
                            if (shouldRetry()) {
                                Log.d(TAG, "DownloadAndUnzip Fail... URL = " + url + "  ,  retryCount = " + retryCountHashMap[url])
                                // Keep Going
                            } else {
                                val uncompressFailMsg = Message()
                                uncompressFailMsg.what = successWhat
                                uncompressFailMsg.obj = TaskResult(false, error)
                                resultHandler.sendMessage(uncompressFailMsg)
                            }
                        }

                    }, failure = { fuelError ->

                        if (shouldRetry()) {
                            Log.d(TAG, "DownloadAndUnzip Fail... URL = " + url + "  ,  retryCount = " + retryCountHashMap[url])
                            // Keep Going..
                        } else {
                            Log.d(TAG, "Download Fail...")

                            val failMsg = Message()
                            failMsg.what = successWhat

                            // The failure body bytes are decoded as UTF-8 text into the error log.
                            error.errorLog = fuelError.errorData?.toString(Charsets.UTF_8)
                            failMsg.obj = TaskResult(false, error)
                            resultHandler.sendMessage(failMsg)

                            retryCountHashMap.remove(url)
                        }

                    })
                } catch (e: Throwable) {

                    // Anything thrown outside the result callbacks, including a failure of the
                    // second, normalized request, is reported at once without a retry.
                    e.printStackTrace()

                    Log.d(TAG, "Download Fail...")

                    val failMsg = Message()
                    failMsg.what = successWhat


                    error.errorLog = throwableToString(e)
                    failMsg.obj = TaskResult(false, error)
                    resultHandler.sendMessage(failMsg)
                }


                return ""
            }

            /**
             * Counts a failure for url. While the stored count is null or at most 5, it schedules
             * another attempt and returns true. The first failure stores 0 and each later one adds
             * 1, so failures that see null, 0, 1, 2, 3, 4 or 5 are retried. The eighth consecutive
             * failure sees 6 and returns false, which allows up to seven retries after the first
             * attempt.
             */
            private fun shouldRetry(): Boolean {

                val failCount = retryCountHashMap.get(url)

                Log.d(TAG, "fail Count = $failCount, retryCountHashMap = ${retryCountHashMap.entries}")

                val retryFlag = if (failCount == null || failCount <= 5) {

                    retryCountHashMap.put(url, failCount?.inc() ?: 0)

                    val downloadAndUnzip = DownloadAndUnzip(
                            url,
                            destPath, zipFile,
                            successWhat, failWhat,
                            error)

                    // asks the handler to run this download again after a second
                    val msg = Message()
                    msg.what = 12
                    msg.obj = downloadAndUnzip
                    resultHandler.sendMessageDelayed(msg, 1000)

                    true

                } else {

                    false
                }

                return retryFlag

            }
        }

        /**
         * Writes byteArr to destFile off the main thread, encrypted when isForEncryption selects
         * it, and reports nothing back.
         */
        class WriteFileTask(private val byteArr : ByteArray,
                            private val destFile : File) : AsyncTask<String, String, String>() {


            override fun doInBackground(vararg params: String?): String? {

                return writeInBackground(*params)
            }

            open protected fun writeInBackground(vararg params: String?): String {
                // The lock is the File object itself. Only tasks that share the same File instance
                // are serialized; two File objects for the same path do not exclude each other.
                synchronized(destFile) {
                    if(isForEncryption(destFile)) {
                        FileCrypto.encryptBytes(byteArr, destFile)
                    } else
                        FileUtils.writeByteArrayToFile(destFile, byteArr)
                }
                return ""
            }

        }



        /**
         * Extracts a zip stream into outputDir, reading each file entry fully into memory. On
         * Lollipop and later the write goes to a ThreadPoolHolder created with twice the processor
         * count, so writing and encryption run alongside decompression. Before returning, the
         * method waits up to 60 seconds for the pool, then interrupts it and waits up to 60 more.
         * It returns false on IOException, including a zipEntryFile rejection, or on interruption;
         * after an interruption the thread's interrupt flag is set again.
         */
        fun unzipStream(inputStream: BufferedInputStream, outputDir: String): Boolean {

            var unzipResult = false

            val poolHolder = ThreadPoolHolder(Runtime.getRuntime().availableProcessors() * 2)

            val BUFFER_SIZE = 6 * 1024

            val data = ByteArray(BUFFER_SIZE)

            try {
                val outDirObj = File(outputDir)
                if(!outDirObj.exists()) {
                    outDirObj.mkdir()
                }

                val zipInputStream = ZipInputStream(inputStream)

                var entry: ZipEntry?

                while (true) {
                    entry = zipInputStream.nextEntry

                    if(entry == null)
                        break

                    val zipFileName = entry.name
                    // Backslash separators are normalized, so an entry named img\a.png extracts to
                    // img/a.png rather than to a file whose name contains a backslash.
                    val fileName = zipFileName.replace("\\", "/")

                    if (entry.isDirectory) {
                        val destFile = zipEntryFile(outputDir, fileName)
                        if(!destFile.exists())
                            destFile.mkdir()
                    } else {

                        val destFile = zipEntryFile(outputDir, fileName)
                        val destParentDir = destFile.parentFile
                        if(!(destParentDir?.exists() ?: throw NullPointerException()))
                            destFile.parentFile?.mkdirs()


                        // Each entry is buffered whole because the zip stream moves on to the next
                        // entry while pool threads are still writing; the copied byte array is
                        // owned by its runnable alone.
                        val fileOutputStream = ByteArrayOutputStream()

                        var len = 0
                        while (true) {
                            len = zipInputStream.read(data)
                            if (len < 0)
                                break

                            fileOutputStream.write(data, 0, len)
                        }

                        val byteArray = fileOutputStream.toByteArray()


                        // files are written on the thread pool from Lollipop on, inline before that
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            poolHolder.threadPool?.execute(FileWriteRunnable(destFile, byteArray))
                        } else {
                            if(isForEncryption(destFile)) {

                                val bais = ByteArrayInputStream(byteArray)
                                FileCrypto.encryptStream(bais, destFile)

                            } else
                                FileUtils.writeByteArrayToFile(destFile, byteArray)
                        }


                    }
                }

                zipInputStream.closeEntry()

                zipInputStream.close()


                // shutdown lets queued writes finish while refusing new ones. Closing the stream
                // first does not affect them, because each write already owns its bytes.
                poolHolder.threadPool?.shutdown()

                // If writes are still running after 60 seconds, shutdownNow interrupts them and
                // drops the queued ones. A second timeout is only logged, and the method still
                // returns true.
                if(!(poolHolder.threadPool?.awaitTermination(60, TimeUnit.SECONDS) ?: throw NullPointerException())) {
                    poolHolder.threadPool?.shutdownNow()
                    if(!(poolHolder.threadPool?.awaitTermination(60, TimeUnit.SECONDS) ?: throw NullPointerException())) {
                        Log.d(TAG, "Thread Pool Finish fail.....")
                    }
                }


                Log.d(TAG, "unzip Done!!")

                unzipResult = true
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
                // On interruption the pool is stopped and the interrupt status is restored, so
                // callers higher up can still see it.
                poolHolder.threadPool?.shutdownNow()
                Thread.currentThread().interrupt()
            }

            return unzipResult
        }

        /**
         * Sequential variant for an already wrapped ZipInputStream: each file is written straight
         * from the stream on the calling thread, and encrypted files receive the positioned stream
         * through FileCrypto. Unlike the buffered overload, names are used as stored, without
         * backslash normalization, and the caller's stream is closed here on success.
         */
        fun unzipStream(zis: ZipInputStream, outputDir: String): Boolean {

            var unzipResult = false

            val BUFFER = 6 * 1024

            val data = ByteArray(BUFFER)

            try {
                val outDirObj = File(outputDir)
                if(!outDirObj.exists()) {
                    outDirObj.mkdir()
                }

                var zipInputStream = zis

                var entry: ZipEntry?

                while (true) {
                    entry = zipInputStream.nextEntry

                    if(entry == null)
                        break

                    val fileName = entry.name

                    if (entry.isDirectory) {
                        val destFile = zipEntryFile(outputDir, fileName)
                        if(!destFile.exists()) {
                            destFile.mkdir()
                        }
                    } else {
                        val destFile = zipEntryFile(outputDir, fileName)
                        val destParentDir = destFile.parentFile
                        if(!(destParentDir?.exists() ?: throw NullPointerException()))
                            destFile.parentFile?.mkdirs()


                        if(!isForEncryption(destFile)) {
                            val fileOutputStream = FileOutputStream(destFile)

                            var len = 0
                            while (true) {
                                len = zipInputStream.read(data)
                                if (len < 0)
                                    break

                                fileOutputStream.write(data, 0, len)
                            }
                            fileOutputStream.flush()
                            fileOutputStream.close()
                        } else {
                            FileCrypto.encryptStream(zipInputStream, destFile)
                        }


                    }
                }

                zipInputStream.closeEntry()

                zipInputStream.close()

                Log.d(TAG, "unzip Done!!")

                unzipResult = true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return unzipResult
        }


        /**
         * Returns whichever of two version strings shaped prefix_small.bigRest is newer. It
         * compares the float prefix, then the integer before the dot, then the first four digits
         * after the dot. For "5.0_2.3456x" against "5.0_2.3401y", the prefixes and small parts tie
         * and 3456 > 3401, so engine1 wins. A blank argument returns the other string, equal
         * components return engine1, and a string with no underscore, no dot after it or fewer
         * than four characters after that dot throws.
         */
        fun getRecentEngineVersion(engine1 : String, engine2 : String): String {

            if (engine1.isBlank()) {
                return engine2
            }

            if (engine2.isBlank()) {
                return engine1
            }


            val rootVersionPrefix = engine1.split("_")[0].toFloat()
            val rootSmallVersion = engine1.split("_")[1].split(".")[0].toInt()
            val rootBigVersion = engine1.split("_")[1].split(".")[1].substring(0, 4).toInt()

            val currentVersionPrefix = engine2.split("_")[0].toFloat()
            val currentSmallVersion = engine2.split("_")[1].split(".")[0].toInt()
            val currentBigVersion = engine2.split("_")[1].split(".")[1].substring(0, 4).toInt()

            var bigversionGreater = false

            if (rootVersionPrefix == currentVersionPrefix) {

                if (rootSmallVersion == currentSmallVersion) {

                    if (rootBigVersion == currentBigVersion) {
                        return engine1
                    } else {
                        bigversionGreater = rootBigVersion > currentBigVersion
                    }

                } else {
                    bigversionGreater = rootSmallVersion > currentSmallVersion
                }

            } else {
                bigversionGreater = rootVersionPrefix > currentVersionPrefix
            }


            return if(bigversionGreater) {
                engine1
            } else {
                engine2
            }

        }

        /**
         * Scales a bitmap down when either side exceeds 3379 px, keeping the aspect ratio and
         * setting the longer side to 90% of that limit. A 5000x2500 bitmap gives ratio 0.5 and
         * newSize 3041.1, so it becomes 3041x1520 after truncation; a square one becomes
         * 3041x3041. Smaller bitmaps are returned as the same instance, and scaling is unfiltered.
         */
        fun resizeBitmapForMaxSize(bitmap: Bitmap): Bitmap {
            val MAX_TEXTURE_SIZE = 3379


            if(bitmap.width > MAX_TEXTURE_SIZE || bitmap.height > MAX_TEXTURE_SIZE) {

                val ratio : Float
                if(bitmap.width > bitmap.height) {
                    ratio = bitmap!!.height.toFloat() / bitmap!!.width
                } else {
                    ratio = bitmap!!.width.toFloat() / bitmap!!.height
                }

                val newSize = MAX_TEXTURE_SIZE * 0.9f

                val newWidth = if(bitmap!!.width > bitmap!!.height) newSize else newSize * ratio
                val newHeight = if(bitmap!!.width > bitmap!!.height) newSize * ratio else newSize

                return Bitmap.createScaledBitmap(bitmap, newWidth.toInt(), newHeight.toInt(), false)

            } else {
                return bitmap
            }
        }

        /**
         * Returns the full printed stack trace, causes included, as text for error reports.
         */
        fun exceptionToString(exception: Exception): String {

            val errors = StringWriter()
            exception.printStackTrace(PrintWriter(errors))

            val writeErrors = errors.toString()

            return writeErrors
        }

        /**
         * Produces the same text as exceptionToString but accepts any Throwable, such as the
         * errors caught in DownloadUnzipTask.
         */
        fun throwableToString(throwable: Throwable): String {

            val errors = StringWriter()
            throwable.printStackTrace(PrintWriter(errors))

            val writeErrors = errors.toString()

            return writeErrors
        }

        /**
         * Resolves an entry name under outputDir and throws IOException if its canonical path
         * leaves that directory. With outputDir /data/out, "../x" resolves to /data/x and is
         * rejected. The separator-terminated prefix also stops a sibling such as /data/outside
         * from passing the startsWith test.
         */
        private fun zipEntryFile(outputDir: String, name: String): File {
            val destFile = File(outputDir + File.separator + name)
            val basePath = File(outputDir + File.separator).canonicalPath
            val destPath = destFile.canonicalPath
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            if (destPath != basePath && !destPath.startsWith(prefix)) {
                throw IOException("Zip entry is outside of the target directory: $name")
            }
            return destFile
        }

    }

    class HashUtils {

        /**
         * Produces lowercase hex SHA-1 digests of bytes or of UTF-8 text; instance just returns
         * the object itself.
         */
        object HexDigest {
            val instance: HexDigest get() = this

            /** Digits for sha1Hex in lower case.  */
            private val LOWER_HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

            /** Digits for sha1Hex in upper case.  */
            private val UPPER_HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

            fun sha1Hex(data: ByteArray): String {
                // SHA-1 yields 20 bytes, so the result is always 40 lowercase hex characters.
                return String(encodeHex(sha1(data), true))
            }

            fun sha1Hex(text: String): String {
                val charSet = Charset.forName("UTF-8")
                val data = TextEncoder.encode(text, charSet)
                return String(encodeHex(sha1(data), true))
            }

            private fun sha1(data: ByteArray): ByteArray {
                return getDigest("SHA-1").digest(data)
            }

            /**
             * A missing algorithm surfaces as an IllegalArgumentException wrapping the original
             * exception.
             */
            private fun getDigest(algorithm: String): MessageDigest {
                try {
                    return MessageDigest.getInstance(algorithm)
                } catch (e: Exception) {
                    throw IllegalArgumentException(e)
                }

            }

            private fun encodeHex(data: ByteArray, toLowerCase: Boolean): CharArray {
                return encodeHex(data, if (toLowerCase) LOWER_HEX_DIGITS else UPPER_HEX_DIGITS)
            }

            private fun encodeHex(data: ByteArray, toDigits: CharArray): CharArray {
                val dataLength = data.size
                val out = CharArray(dataLength shl 1) // 8bit 가 4bit 로 조정되니까 byte 의 두배 사이즈로 각각 출력되는 구조
                var outIndex = 0
                var dataIndex = 0
                for (i in 0 until dataLength) { // 4bit (1자릿수) 를 2개 (2자릿수) 로 출력
                    // The high nibble is masked and shifted down, then the low nibble is masked:
                    // byte 0x3A gives '3' and then 'a'. A negative byte such as -1 still maps to
                    // 'f','f', because the mask drops the sign-extended bits.
                    out[outIndex++] = toDigits[data[dataIndex].toInt() and 0xF0 ushr 4]
                    out[outIndex++] = toDigits[data[dataIndex++].toInt() and 0x0F]
                }
                return out
            }
        }

        private object TextEncoder {

            /**
             * Converts text with the given charset and falls back to Kotlin's default UTF-8
             * toByteArray if UnsupportedEncodingException is thrown.
             */
            fun encode(text: String, charSet: Charset): ByteArray {
                var data: ByteArray
                try {
                    data = text.toByteArray(charSet)
                } catch (ignored: UnsupportedEncodingException) {
                    data = text.toByteArray()
                }

                return data
            }
        }
    }
}
