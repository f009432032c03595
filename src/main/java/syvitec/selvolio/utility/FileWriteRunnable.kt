/*
 * Writes one in-memory byte array to a file: through FileCrypto.encryptStream when isForEncryption
 * selects the file, and as a plain FileUtils write otherwise.
 */
package syvitec.selvolio.utility

import org.apache.commons.io.FileUtils
import java.io.ByteArrayInputStream
import java.io.File

internal class FileWriteRunnable(val file: File, val data : ByteArray) : Runnable {
    override fun run() {
        if(syvitec.selvolio.utility.isForEncryption(file)) {
            val bais = ByteArrayInputStream(data)
            syvitec.selvolio.utility.FileCrypto.encryptStream(bais, file)
        } else
            FileUtils.writeByteArrayToFile(file, data)
    }
}
