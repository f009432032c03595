/*
 * Returns a per-install device id. When SessionStore holds no token, it reads the id from a file
 * in the app's files directory, first creating that file with a random UUID if it is missing, and
 * stores the result with SessionStore.setToken. The method is synchronized, so two first calls
 * cannot both create the file.
 */
package com.evvavel.auth

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.text.Charsets

internal object DeviceIdStore {
    @Synchronized
    fun getDeviceId(context: Context): String? {
        if (SessionStore.getToken() == null) {
            val file =
                File(context.filesDir, SessionStore.getKey())
            // Any I/O failure here is rethrown as an unchecked RuntimeException, so callers see no
            // IOException.
            val id = try {
                if (!file.exists()) {
                    this.writeNewUuid(
                        file
                    )
                }
                this.readText(
                    file
                )
            } catch (e2: Exception) {
                throw RuntimeException(e2)
            }
            SessionStore.setToken(id)
        }
        return SessionStore.getToken()
    }

    @Throws(IOException::class)
    private fun readText(file: File): String {
        val rand =
            RandomAccessFile(file, AuthConstants.decode(""))
        // The whole file is read into one buffer; its length is narrowed to Int, which is ample
        // for a 36-character UUID.
        val b = ByteArray(rand.length().toInt())
        rand.readFully(b)
        rand.close()
        return String(b, Charsets.UTF_8)
    }

    @Throws(IOException::class)
    private fun writeNewUuid(file: File) {
        val out = FileOutputStream(file)
        // The UUID string is written in the default charset and read back as UTF-8; its hex digits
        // and dashes are ASCII, so both give the same bytes.
        out.write(UUID.randomUUID().toString().toByteArray())
        out.close()
    }
}

/** QRCertPlugin's name for the device id store. */
internal typealias ConfigHolder = DeviceIdStore
