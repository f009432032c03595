/*
 * Encrypts and decrypts files, byte arrays and streams with a Crypto instance and a password held
 * in shared companion state. Callers must assign crypto and password before any call. A null in
 * either throws NullPointerException from the !! accesses, and an unavailable crypto throws a bare
 * Exception. Every encrypt method copies its input through a cipher output stream in 6 KiB chunks.
 * Each decrypt method first checks the file's two-byte header with isEncryptedFile and then reads
 * the whole plaintext into memory, and decryptToString and decryptToBase64 build on
 * decryptToBytes.
 */
package syvitec.selvolio.utility

import android.util.Base64
import com.facebook.crypto.Crypto
import com.facebook.crypto.Entity
import com.facebook.crypto.keychain.KeyChain
import org.apache.commons.io.IOUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

// 복호화시 필요한 키와 , crypto 설정값과 , 파일 암호화 , 복호화시 필요한 password.
internal class FileCrypto {
    companion object {
        val simpleName: String = FileCrypto::class.java.simpleName
        /**
         * No method in this class reads this field.
         */
        var keyChain: KeyChain? = null
        var crypto: Crypto? = null
        /**
         * This is used as the Entity for every cipher stream, so decrypting needs the same
         * password that was set when encrypting.
         */
        var password: String? = null

        // 스트림 데이터 암호화
        fun encryptStream(rawData: InputStream, outFile: File) {
            // The availability check runs before outFile is opened, so nothing is written when it
            // fails.
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            // FileOutputStream creates or truncates outFile, but its parent directory must already
            // exist, unlike in encryptBytes.
            val bufferedOutputStream = BufferedOutputStream(FileOutputStream(outFile))
            var cipherOutputStream: OutputStream? = null

            try {
                cipherOutputStream = crypto!!.getCipherOutputStream(
                        bufferedOutputStream,
                        Entity.create(password!!))

                // With a 6 KiB buffer, a 10000-byte input is written as 6144 and then 3856 bytes,
                // and the next read returns -1, which ends the loop.
                val readBuffer = ByteArray(1024 * 6)

                while (true) {
                    // rawData is read to its end but never closed here, so the caller still owns
                    // that stream.
                    val readSize: Int = rawData.read(readBuffer)

                    if ( readSize < 0 ) {
                        break
                    }

                    cipherOutputStream?.write(readBuffer, 0, readSize)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The exception is rethrown after its trace is printed, so a partly written
                // outFile can stay on disk.
                throw e
            } finally {
                // doFinal 이 자동으로 호출된다.
                cipherOutputStream?.flush()
                cipherOutputStream?.close()
            }

        }

        // 바이트 데이터 암호화
        fun encryptBytes(rawData: ByteArray, outFile: File) {
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            // Of the encrypt methods, only this one creates missing parent directories before
            // opening outFile.
            outFile.parentFile.mkdirs()

            // Wrapping the array in a stream lets it use the same chunked loop as the other
            // encrypt methods, and an empty array ends the loop on the first read.
            val inputStream = ByteArrayInputStream(rawData)
            val bufferedOutputStream = BufferedOutputStream(FileOutputStream(outFile))
            var cipherOutputStream: OutputStream? = null

            try {
                cipherOutputStream = crypto!!.getCipherOutputStream(
                        bufferedOutputStream,
                        Entity.create(password!!)
                )

                val readBuffer = ByteArray(1024 * 6)

                while (true) {
                    val readSize: Int = inputStream.read(readBuffer)

                    if ( readSize < 0 ) {
                        break
                    }

                    cipherOutputStream?.write(readBuffer, 0, readSize)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                // doFinal 이 자동으로 호출된다.
                cipherOutputStream?.close()
                inputStream.close()
            }
        }

        // 파일 암호화
        fun encryptFile(inputFile: File, outFile: File) {
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            // A missing inputFile throws FileNotFoundException before outFile is opened or
            // truncated.
            val inputStream = FileInputStream(inputFile)
            val bufferedOutputStream = BufferedOutputStream(FileOutputStream(outFile))
            var cipherOutputStream: OutputStream? = null

            try {
                cipherOutputStream = crypto!!.getCipherOutputStream(
                        bufferedOutputStream,
                        Entity.create(password!!)
                )

                val readBuffer = ByteArray(1024 * 6)

                while (true) {
                    val readSize: Int = inputStream.read(readBuffer)

                    if ( readSize < 0 ) {
                        break
                    }

                    cipherOutputStream?.write(readBuffer, 0, readSize)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                // doFinal 이 자동으로 호출된다.

                cipherOutputStream?.flush()
                cipherOutputStream?.close()
                bufferedOutputStream.flush()
                bufferedOutputStream.close()
                inputStream.close()
            }
        }

        // 암호화된 파일인지 체크
        fun isEncryptedFile(inputFile: File): Boolean {
            // A two-byte buffer is enough for the header check, and a missing file throws
            // FileNotFoundException instead of returning false.
            val bufferedInputStream = BufferedInputStream(FileInputStream(inputFile), 2)
            bufferedInputStream.mark(2)

            val magic1 = bufferedInputStream.read()
            val magic2 = bufferedInputStream.read()

            bufferedInputStream.reset()
            bufferedInputStream.close()

            // For a file shorter than two bytes, read returns -1, so the method returns false.
            // Otherwise it returns true only when the first byte is 1 and the second is 1 or 2.
            return (magic1 == 1) && (magic2 == 1 || magic2 == 2)
        }

        // 스트림 데이터로 복호화
        fun decryptToStream(inputFile: File): InputStream {
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            // The header check runs before any cipher stream is opened, so a file that fails it is
            // rejected with a log line and a bare Exception.
            if (!isEncryptedFile(inputFile)) {
                Log.d(Companion.simpleName, "++ ${inputFile.absolutePath} is not encrypted file ++")
                throw Exception()
            }

            var cipherInputStream: InputStream? = null
            val byteOutputStream = ByteArrayOutputStream()
            val byteArray: ByteArray

            try {
                cipherInputStream = crypto!!.getCipherInputStream(
                        FileInputStream(inputFile),
                        Entity.create(password!!)
                )
                // The whole plaintext is copied into memory, so the returned stream no longer
                // depends on inputFile, and a large file costs its full size in heap.
                IOUtils.copy(cipherInputStream, byteOutputStream)
                byteArray = byteOutputStream.toByteArray()
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                byteOutputStream.flush()
                byteOutputStream.close()
                cipherInputStream?.close()
            }

            // byteArray is assigned only inside try, and any failure there is rethrown before this
            // return is reached.
            return ByteArrayInputStream(byteArray)
        }

        // 바이트 배열로 복호화
        fun decryptToBytes(inputFile: File): ByteArray {
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            if (!isEncryptedFile(inputFile)) {
                Log.d(Companion.simpleName, "++ ${inputFile.absolutePath} is not encrypted file ++")
                throw Exception()
            }

            val fileInputStream = FileInputStream(inputFile)
            val byteOutputStream = ByteArrayOutputStream()

            try {
                val cipherInputStream = crypto!!.getCipherInputStream(
                        fileInputStream,
                        Entity.create(password!!)
                )

                // Plaintext is read in 6 KiB chunks until the cipher stream returns -1.
                val readBuffer = ByteArray(1024 * 6)

                while (true){
                    val readSize: Int = cipherInputStream.read(readBuffer)
                    if (readSize < 0) {
                        break
                    }
                    byteOutputStream.write(readBuffer, 0, readSize)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            } finally {
                byteOutputStream.flush()
                byteOutputStream.close()
                fileInputStream.close()
            }

            // toByteArray still works after close, because closing a ByteArrayOutputStream has no
            // effect on its contents.
            return byteOutputStream.toByteArray()
        }

        // 문자열로 복호화
        fun decryptToString(inputFile: File): String {
            // These checks run again inside decryptToBytes, so the file header is read twice per
            // call.
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            if (!isEncryptedFile(inputFile)) {
                Log.d(Companion.simpleName, "++ ${inputFile.absolutePath} is not encrypted file ++")
                throw Exception()
            }

            try{
                // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
                // Android.
                return String(decryptToBytes(inputFile))
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }

        }

        // Base64 문자열로 복호화
        fun decryptToBase64(inputFile: File): String {
            if (!crypto!!.isAvailable) {
                throw Exception()
            }

            if (!isEncryptedFile(inputFile)) {
                Log.d(Companion.simpleName, "++ ${inputFile.absolutePath} is not encrypted file ++")
                throw Exception()
            }

            try{
                val byteData = decryptToBytes(inputFile)
                // With NO_WRAP, the Base64 text stays on one line, so 3 decrypted bytes become 4
                // characters with no trailing newline.
                return String(Base64.encode(byteData, Base64.NO_WRAP))
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }

        }

    }
}
