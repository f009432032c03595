/*
 * Runs the unzip and download tasks on an inline Executor, so executeOnExecutor returns only after
 * the task's work is done. Their result Messages are caught by a Handler on the main looper, and
 * onlyResult drains that looper before checking them. The tests cover a plain extraction, and
 * entries whose names climb out of the target folder being refused by the task and by both
 * unzipStream overloads. They also check that a failed download reports through its fail code.
 */
package syvitec.selvolio.utility

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import syvitec.selvolio.error.ErrorReport
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.TaskResult
import syvitec.selvolio.plugin.PageBridge
import java.io.BufferedInputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.Executor
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UtilityUnzipTest {
    @get:Rule val tmp = TemporaryFolder()
    private val results = ArrayList<Message>()
    private val handler = object : Handler(Looper.getMainLooper()) {
        // Message.obtain copies the message, because the looper recycles the original once
        // handleMessage returns.
        override fun handleMessage(msg: Message) { results.add(Message.obtain(msg)) }
    }
    private val inline = Executor { it.run() }

    @Before
    fun setUp() {
        // Off so the extracted files can be read back and compared as plain text.
        HybridConfig.fileEncryption = false
    }

    private fun zip(vararg entries: Pair<String, String>): File =
        tmp.newFile().also { f ->
            ZipOutputStream(f.outputStream()).use { z ->
                entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
            }
        }

    private fun error() = ErrorReport("www.zip", "F001", "unzip failed", "", "", "Extract Zip Fail", "")

    private fun onlyResult(): TaskResult {
        // idle() runs the messages the task posted to the main looper, which would otherwise wait
        // in its queue.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, results.size)
        // 7 is the code the test hands to each task, and it must come back as the message's what.
        assertEquals(7, results[0].what)
        return results[0].obj as TaskResult
    }

    @Test
    fun unzipTaskExtractsIntoTheFolderAndDeletesTheZip() {
        val out = File(tmp.root, "www")
        val zipFile = zip("hybrid_index.html" to "<html/>", "js/app.js" to "var a;")

        Utility.Companion.UnzipTask(7, zipFile.path, out.path, error(), handler).executeOnExecutor(inline)

        assertTrue(onlyResult().result)
        assertEquals("<html/>", File(out, "hybrid_index.html").readText())
        assertEquals("var a;", File(out, "js/app.js").readText())
        // The task is expected to delete the zip once it has extracted it.
        assertFalse(zipFile.exists())
    }

    @Test
    fun entryLeavingTheFolderFailsWithItsLogAndWritesNothingOutside() {
        val out = File(tmp.root, "www")
        val zipFile = zip("ok.txt" to "ok", "../evil.txt" to "evil")
        val error = error()

        Utility.Companion.StreamUnzipTask(7, BufferedInputStream(zipFile.inputStream()), out.path, error, handler)
            .executeOnExecutor(inline)

        val result = onlyResult()
        assertFalse(result.result)
        // The report's JSON must carry the log text that names the escape.
        assertTrue(result.hybridError!!.toJson().contains("outside of the target directory"))
        assertFalse(File(tmp.root, "evil.txt").exists())

        // the in-line and the pooled unzip refuse it too
        assertFalse(Utility.unzipStream(ZipInputStream(zipFile.inputStream()), out.path))
        assertFalse(Utility.unzipStream(BufferedInputStream(zipFile.inputStream()), out.path))
        assertFalse(File(tmp.root, "evil.txt").exists())
        // a sibling folder whose name starts with the target's is outside too
        assertFalse(Utility.unzipStream(ZipInputStream(zip("../www2/x.txt" to "x").inputStream()), out.path))
        assertFalse(File(tmp.root, "www2/x.txt").exists())
    }

    @Test
    fun downloadTaskThatFailsSendsItsFailMessage() {
        // Binding port 0 takes a free port, and closing the socket at once leaves a port nothing
        // listens on, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }

        Utility.Companion.DownloadTask("http://127.0.0.1:$closedPort/a.js", File(tmp.root, "a.js"), 5, 6, handler)
            .executeOnExecutor(inline)

        assertTrue(PageBridge.waitFor { results.isNotEmpty() })
        // Only the fail code 6 may arrive, never the success code 5.
        assertEquals(listOf(6), results.map { it.what })
    }
}
