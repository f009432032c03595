/*
 * Wraps one byte-array write to a file as a Runnable, so it can run on another thread.
 */
package syvitec.selvolio.update

import org.apache.commons.io.FileUtils
import java.io.File

internal class FileWriteTask (private val file: File, private val bytes: ByteArray) : Runnable {
    override fun run() {
        // Commons IO creates missing parent directories and replaces any existing content; an
        // IOException propagates out of run().
        FileUtils.writeByteArrayToFile(file, bytes)
    }
}
