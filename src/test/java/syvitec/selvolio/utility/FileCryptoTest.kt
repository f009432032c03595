/*
 * Round-trips data through FileCrypto using the password that the app's start leaves set.
 * encryptBytes and encryptStream must write a file that isEncryptedFile recognises and that all
 * three decrypt calls read back unchanged. A changed password, or a file that was never encrypted,
 * must make decryption throw.
 */
package syvitec.selvolio.utility

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import syvitec.selvolio.plugin.PageBridge
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileCryptoTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        // the crypto, key chain and password as the app's start leaves them
        PageBridge.startMain()
    }

    @Test
    fun encryptedFileDecryptsBackWithTheSamePassword() {
        val data = "<html>secret page</html>".toByteArray()
        // The www/js folders do not exist yet, so the test expects encryptBytes to create them.
        val file = File(tmp.root, "www/js/page.html")

        FileCrypto.encryptBytes(data, file)

        assertTrue(FileCrypto.isEncryptedFile(file))
        // The plaintext must not show in the raw bytes, so a file written unencrypted fails here
        // even if isEncryptedFile passed.
        assertFalse(String(file.readBytes()).contains("secret"))
        assertArrayEquals(data, FileCrypto.decryptToBytes(file))
        assertEquals(String(data), FileCrypto.decryptToString(file))
        assertArrayEquals(data, FileCrypto.decryptToStream(file).readBytes())
    }

    @Test
    fun streamEncryptionAndErrorPaths() {
        // 20000 bytes cycling through 0 to 250 give non-text content spread over many kilobytes.
        val data = ByteArray(20000) { (it % 251).toByte() }
        val file = tmp.newFile("big.bin")
        FileCrypto.encryptStream(data.inputStream(), file)
        assertArrayEquals(data, FileCrypto.decryptToBytes(file))

        // another password cannot open it
        FileCrypto.password = "other"
        try {
            FileCrypto.decryptToBytes(file)
            fail("decrypted with the wrong password")
        } catch (expected: Exception) {
        }

        // a plain file is refused rather than decrypted
        val plain = tmp.newFile("plain.txt").apply { writeText("plain") }
        assertFalse(FileCrypto.isEncryptedFile(plain))
        try {
            FileCrypto.decryptToStream(plain)
            fail("decrypted a plain file")
        } catch (expected: Exception) {
        }
    }
}
