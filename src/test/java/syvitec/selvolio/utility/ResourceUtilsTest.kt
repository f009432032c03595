/*
 * Pins the rules of isForEncryption, isResourceEncryptionExcluded, normalizeUrl,
 * normalizeContentType and Utility.getRecentEngineVersion by setting the HybridData and
 * HybridConfig globals before each call. These globals are shared with no reset between tests, so
 * each test sets the ones its cases depend on. The first test also turns fileEncryption back off
 * at its end.
 */
package syvitec.selvolio.utility

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.ResourceLocationExceptionTable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class ResourceUtilsTest {
    @Test
    fun encryptionFollowsExtensionAndFolderRules() {
        HybridData.storagePath = "/data/www/"
        HybridConfig.frameworkType = "general"
        HybridData.assetFileList = arrayListOf("/data/www/app/bundled.js")
        // The entry " html" has a leading space, yet page.html is expected to match, so entries
        // must not be compared untrimmed.
        HybridData.fileEncryptionFilter = arrayListOf("js", " html")
        HybridData.fileEncryptionRuleTable = ConcurrentHashMap(mapOf("/app/" to "accept", "app/open" to "reject", "lib" to "accept"))

        // With the global switch off, nothing is encrypted, whatever the filter and the rules say.
        HybridConfig.fileEncryption = false
        assertFalse(isForEncryption(File("/data/www/app/a.js")))
        HybridConfig.fileEncryption = true
        assertTrue(isForEncryption(File("/data/www/app/a.js")))
        assertTrue(isForEncryption(File("/data/www/app/page.html")))
        assertFalse(isForEncryption(File("/data/www/app/a.css")))         // extension not listed
        assertFalse(isForEncryption(File("/data/www/app/bundled.js")))    // came with the app
        assertFalse(isForEncryption(File("/data/www/other/a.js")))        // no rule for the folder
        assertFalse(isForEncryption(File("/data/www/app/open/a.js")))     // a reject among the matches
        // The bare key lib, written without slashes, is expected to match /data/www/lib/a.js.
        assertTrue(isForEncryption(File("/data/www/lib/a.js")))
        // Turned back off because HybridConfig is shared by every test in the run.
        HybridConfig.fileEncryption = false
    }

    @Test
    fun exceptionRulesDecideWhatIsReadLocally() {
        HybridData.storagePath = "/data/www/"
        HybridConfig.serverUrl = "http://127.0.0.1:18080"
        HybridData.resourceLocationExceptionFilter = arrayListOf("js")
        HybridData.resourceLocationExceptionTable = arrayListOf(
            ResourceLocationExceptionTable("/img/", arrayListOf(".png")),
            ResourceLocationExceptionTable("/raw/", arrayListOf()))

        // remote base: the exceptions are read locally
        HybridData.resourceLocationIsLocal = false
        // With a remote base, a path under storagePath is an exception when its extension is in
        // resourceLocationExceptionFilter: js counts, html does not.
        assertTrue(isResourceEncryptionExcluded("/data/www/js/app.js"))
        assertFalse(isResourceEncryptionExcluded("/data/www/page.html"))
        // A full URL on serverUrl must be reduced to /img/a.png and then matched by the /img/ row
        // and its .png filter.
        assertTrue(isResourceEncryptionExcluded("http://127.0.0.1:18080/img/a.png"))
        assertFalse(isResourceEncryptionExcluded("/img/a.js"))            // the table's row decides, not the filter
        assertTrue(isResourceEncryptionExcluded("/raw/any.bin"))          // a row without filters takes all

        // local base: the same exceptions are the ones fetched from the server
        HybridData.resourceLocationIsLocal = true
        // A local base inverts every result above: each former exception is now fetched from the
        // server, and the rest are now the exceptions.
        assertFalse(isResourceEncryptionExcluded("/js/app.js"))
        assertTrue(isResourceEncryptionExcluded("/page.html"))
        assertFalse(isResourceEncryptionExcluded("/img/a.png"))
        assertFalse(isResourceEncryptionExcluded("/raw/any.bin"))
    }

    @Test
    fun urlAndContentTypeAreNormalized() {
        HybridConfig.serverUrl = "http://127.0.0.1:18080"
        // A relative path gets serverUrl put before it, while a URL already on the server is left
        // as it is.
        assertEquals("http://127.0.0.1:18080/a.js", normalizeUrl("/a.js"))
        assertEquals("http://127.0.0.1:18080/a.js", normalizeUrl("http://127.0.0.1:18080/a.js"))
        // Everything from the semicolon on is dropped, leaving only the media type.
        assertEquals("text/html", normalizeContentType("text/html; charset=utf-8"))
    }

    @Test
    fun recentEngineVersionComparesEachPart() {
        // The parts before the last are equal, so 1300 against 1234 decides.
        assertEquals("5.0_3.1300", Utility.getRecentEngineVersion("5.0_3.1234", "5.0_3.1300"))
        assertEquals("5.0_4.0001", Utility.getRecentEngineVersion("5.0_4.0001", "5.0_3.9999"))
        // 5.1 beats 5.0 even though 9.9999 exceeds 1.0000, so earlier parts decide first.
        assertEquals("5.1_1.0000", Utility.getRecentEngineVersion("5.0_9.9999", "5.1_1.0000"))
        // An empty version loses to any real one.
        assertEquals("5.0_1.2001", Utility.getRecentEngineVersion("", "5.0_1.2001"))
    }
}
