/*
 * Exercises HybridDBHelper's three tables in the application's HybridDB.db: direct downloads keyed
 * by file, the asset zip list and the refresh hash table. Each test writes through the helper and
 * reads the data back. The refresh test works through HybridData's shared refreshTableString and
 * refreshUpdateModel, which it sets first.
 */
package syvitec.selvolio.db

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.RefreshUpdateModel

@RunWith(RobolectricTestRunner::class)
class HybridDBHelperTest {
    private lateinit var db: HybridDBHelper

    @Before
    fun setUp() {
        // as the activities open it
        db = HybridDBHelper(RuntimeEnvironment.getApplication(), "HybridDB.db", null, 1)
    }

    @Test
    fun directDownloadRowIsUpdatedInPlaceForTheSameFile() {
        db.directDownloadinsert("/s/a.js", "e1", "text/javascript", "", "1")
        // A second insert for /s/a.js replaces e1 with e2 and adds gzip, leaving one row per file.
        db.directDownloadinsert("/s/a.js", "e2", "text/javascript", "gzip", "2")
        db.directDownloadinsert("/s/b.css", "e3", "text/css", "", "3")

        assertEquals("e2", db.directDownloadgetEtag("/s/a.js"))
        // An unknown file answers an empty ETag, not null.
        assertEquals("", db.directDownloadgetEtag("/s/none"))
        val all = db.directDownloadgetAll()!!
        // a.js was written again after b.css was added, and it is listed after b.css.
        assertEquals(listOf("/s/b.css", "/s/a.js"), all.map { it.file })
        assertEquals("gzip", all[1].contentEncoding)

        db.directDownloaddelete("/s/b.css")
        assertEquals(1, db.directDownloadgetAll()!!.size)
        db.directDownloaddeleteAll()
        assertTrue(db.directDownloadgetAll()!!.isEmpty())
    }

    @Test
    fun assetZipListReplacesTheTableAsAWhole() {
        db.assetZipinsert(arrayListOf("/s/old.html"))
        // The second insert replaces the whole list, so old.html is gone. The list reads back in
        // the reverse of the order it was given.
        db.assetZipinsert(arrayListOf("/s/hybrid_index.html", "/s/index.html"))

        assertEquals(listOf("/s/index.html", "/s/hybrid_index.html"), db.assetZipgetAll())
        assertTrue(db.isInAssetTable("/s/index.html"))
        assertFalse(db.isInAssetTable("/s/old.html"))
        db.assetZipdeleteAll()
        assertFalse(db.isInAssetTable("/s/index.html"))
    }

    @Test
    fun refreshTableIsRebuiltFromTheServersHashList() {
        HybridData.refreshUpdateModel = ArrayList()
        // Rows are "path,hash" pairs separated by newlines. A backslash in the path comes back as
        // a slash, and a row without a comma is not stored.
        HybridData.refreshTableString = "js\\app.js,h1\nbroken-row\nindex.html,h2"

        db.refreshHashTableInsertAll()

        assertEquals("h1", db.refreshHashTablegetHash("js/app.js"))
        assertEquals("h2", db.refreshHashTablegetHash("index.html"))
        assertEquals("", db.refreshHashTablegetHash("broken-row"))
        db.refreshHashTableinsert("index.html", "h3")
        // setRefreshHashTableData is keyed by the String hashCode of the path;
        // refreshHashTableinsert has replaced h2 with h3.
        assertEquals("h3", db.setRefreshHashTableData().get("index.html".hashCode()))

        // The model is filled from the table in insertion order and picks up the current h3.
        db.updateRefreshModelWithDB()
        assertEquals(listOf(RefreshUpdateModel("js/app.js", "h1"), RefreshUpdateModel("index.html", "h3")),
            HybridData.refreshUpdateModel)
        // After delete the hash reads as empty, the same as for a path that was never stored.
        db.refreshHashTabledelete("js/app.js")
        assertEquals("", db.refreshHashTablegetHash("js/app.js"))
    }
}
