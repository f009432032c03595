/*
 * Extracts a zip bundled in the app's assets into HybridData.storagePath on a background thread
 * and reports the outcome to HybridData.inAppUpdateHandler. doInBackground calls extractAssetZip,
 * which checks the asset list, streams the asset into unzip, then hands the file paths collected
 * in zipPaths to dbHelper. unzip checks each entry with checkInsideDir before writing it. Results
 * go out through sendHandlerMessage as what 6 with a TaskResult on success, or what 200 with an
 * ErrorReport on failure.
 */
package syvitec.selvolio.update

import android.os.AsyncTask
import android.os.Message
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class AssetZipExtractTask(
    private val activityRef: WeakReference<InAppUpdate>
) : AsyncTask<String, Any, String>()  {
    private val tag = javaClass.simpleName
    /**
     * Absolute paths of the files written by unzip, appended in extraction order; directory
     * entries are not added.
     */
    private val zipPaths: ArrayList<String> = ArrayList()

    override fun doInBackground(vararg params: String?): String {
        extractAssetZip()
        return ""
    }

    private fun extractAssetZip () {
        val fileName = "www_content.zip"

        // Listing the asset root returns only top-level names, so the zip must sit directly in
        // assets; a cleared activity reference makes fileExist false.
        val fileList = activityRef.get()?.assets?.list("")
        val fileExist = fileList?.contains(fileName) ?: false

        if ( fileExist ) {
            Log.d(tag ,"ZIP Exists!!!!")
            var result = false
            try {
                val assetManager = activityRef.get()!!.assets
                val ins = BufferedInputStream(assetManager.open(fileName))
                result = unzip(BufferedInputStream(ins), HybridData.storagePath)
                // Runs whether or not unzip succeeded, so after a failed extraction it receives
                // only the paths written before the failure.
                HybridData.dbHelper?.assetZipinsert(zipPaths)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if ( result ) {
                sendHandlerMessage(6, TaskResult(true,null))
            } else {
                // Both failure paths send what 200 with an ErrorReport whose description comes
                // from the error_F002 string resource.
                var errorDescription = activityRef.get()!!.resources.getString(
                    activityRef.get()!!.getResourceID(
                        "error_F002",
                        "string"
                    )
                )
                sendHandlerMessage(
                    200,
                    ErrorReport(
                        "Asset Zip File",
                        "F002",
                        errorDescription,
                        "",
                        "",
                        "Extract Zip Fail",
                        "Please Check ZIP File in Asset Dir"
                    )
                )
            }
        } else {
            // Here the report names the expected location in storage rather than the asset.
            val filePath = HybridData.storagePath + fileName
            var errorDescription = activityRef.get()!!.resources.getString(
                activityRef.get()!!.getResourceID(
                    "error_F002",
                    "string"
                )
            )
            sendHandlerMessage(
                200,
                ErrorReport(
                    filePath,
                    "F002",
                    errorDescription,
                    "",
                    "",
                    "Extract Zip Fail",
                    "Please Asset Zip File is not exists"
                )
            )
        }
    }

    /**
     * Streams each entry of the archive into unZipPath and returns true only if the whole archive
     * was read and closed without an IOException, including one thrown by checkInsideDir.
     */
    private fun unzip(bufferInputStream:BufferedInputStream, unZipPath:String ):Boolean {

        var size: Int
        // A 6 KiB copy buffer reused for every entry.
        val buffer = ByteArray(6 * 1024)
        var result = false

        try {
            val zipDir = File(unZipPath)
            if (!zipDir.exists())
                // mkdir creates only the last path segment, so the parent of unZipPath must
                // already exist.
                zipDir.mkdir()


            val zin = ZipInputStream(bufferInputStream)

            var ze: ZipEntry?

            while (zin.nextEntry.also { ze = it } != null) {
                val path = ze!!.name
                if (ze!!.isDirectory) {
                    val unzipFile = File(unZipPath + File.separator + path)
                    checkInsideDir(zipDir, unzipFile, path)
                    if (!unzipFile.exists()) {
                        unzipFile.mkdir()
                    }
                    continue
                } else {
                    val path = unZipPath + File.separator + path
                    val unzipFile = File(path)
                    checkInsideDir(zipDir, unzipFile, ze!!.name)
                    //상위 디렉토리가 존재하지 않을경우 생성
                    if (!unzipFile.parentFile.exists()) {
                        // A file entry may come before any entry for its directory, so missing
                        // parents are created here.
                        unzipFile.parentFile.mkdirs()
                    }

                    val fout = FileOutputStream(unzipFile)

                    //라이트 파일
                    while ( zin.read(buffer).also { size = it } >= 0) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file.
                        fout.write(buffer,0,size)
                    }

                    fout.flush()
                    fout.close()
                    zipPaths.add(unzipFile.absolutePath)
                }
            }
            zin.closeEntry()
            zin.close()
            Log.d(Utility.TAG, "unzip Done!!")
            result = true

        } catch (e: IOException) {
            e.printStackTrace()
        }

        return result
    }

    /**
     * Throws IOException when the canonical path of an entry leaves baseDir, which unzip catches
     * and turns into false. With base /data/files, entry ../x resolves to /data/x and throws;
     * /data/files2/x also throws because the prefix must be the base plus a separator, while
     * /data/files/a passes.
     */
    private fun checkInsideDir(baseDir: File, target: File, entryName: String) {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        if (targetPath != basePath && !targetPath.startsWith(basePath + File.separator)) {
            throw IOException("Zip entry is outside of the target dir: $entryName")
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
