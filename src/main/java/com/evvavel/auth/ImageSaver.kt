/*
 * Runs on a worker thread. It copies the first plane of a captured image into a file, closes the
 * image, and reads the file back as Base64 with a prefix added. It then deletes the file, reports
 * the string through the callback as done, and posts a fragment removal to the UI thread. The
 * companion function exposes the private fragment to other classes.
 */
package com.evvavel.auth

import android.media.Image
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log
import androidx.fragment.app.Fragment
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Saves an [Image] into the specified [File] and hands it Base64-encoded to the callback.
 */
class ImageSaver(
    /**
     * The image to save
     */
    private val image: Image,
    /**
     * The file we save the image into.
     */
    private val file: File,

    private val callback: (isDone: Boolean, message: String?, resultCode: Int?) -> Unit?,
    private val fragment: Fragment,
) : Runnable {
    override fun run() {
        // Only plane 0 is used; for a JPEG image that single plane holds the whole compressed
        // file.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file).apply {
                write(bytes)
            }
        } catch (e: IOException) {
            // A write failure is only logged, so the code goes on to read whatever the file holds.
            Log.e(cameraTag, e.toString())
        } finally {
            // Closing the image in finally releases its buffer even when the write fails.
            image.close()
            if (null != output) {
                try {
                    output.close()
                } catch (e: IOException) {
                    Log.e(cameraTag, e.toString())
                }
            }
        }
        val base64Image = readFileAsBase64(file)

        val save_jpeg_format = (RootCheckerRoutine.decode("") + base64Image)

        file.delete() // Delete cached image file
        // The callback gets the done flag set to true and no result code.
        callback.invoke(true, save_jpeg_format, null)
        fragment.activity?.runOnUiThread(RemoveFragmentRunnable(this))
    }

    private fun readFileAsBase64(file: File): String {
        val outputStream = ByteArrayOutputStream()

        file.inputStream().use { input ->
            Base64OutputStream(outputStream, Base64.DEFAULT).use { base64output ->
                input.copyTo(base64output)
            }
        }

        // Base64.DEFAULT breaks lines every 76 characters. The use blocks close the encoder before
        // toString runs, which flushes the final padding.
        return outputStream.toString()
    }
    
    companion object {
        fun getFragment(imageSaver: com.evvavel.auth.ImageSaver): Fragment {
            return imageSaver.fragment
        }
    }
}
