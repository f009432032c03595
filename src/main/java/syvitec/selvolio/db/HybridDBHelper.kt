/*
 * Keeps three SQLite tables for the hybrid layer: metadata for directly downloaded files (etag,
 * content type, encoding, timestamp), a list of asset file paths, and path-to-hash pairs used for
 * refresh checks. onCreate builds all three tables, and the other methods upsert, bulk-replace,
 * look up or delete rows per table. The bulk loaders drop and recreate their table inside one
 * transaction, so the old rows and the new ones are committed together. The refresh methods also
 * fill the shared HybridData.refreshUpdateModel list, either from the parsed refresh string or
 * from the stored table. setRefreshHashTableData builds an in-memory lookup keyed by each path's
 * hash code.
 */
package syvitec.selvolio.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.SparseArray
import syvitec.selvolio.model.DirectDownloadModel
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.RefreshUpdateModel
import syvitec.selvolio.utility.Log

class HybridDBHelper(
    context: Context,
    dbName: String,
    cursorFactory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, dbName, cursorFactory, version) {
    /**
     * Used only for the timing log in refreshHashTableInsertAll.
     */
    private val logTag = this.javaClass.simpleName

    // 직접 다운로드 테이블 생성
    private val directDownloadTableSql = "CREATE TABLE IF NOT EXISTS direcdownload(" +
            "idx Integer PRIMARY KEY AUTOINCREMENT, " +
            "file Text NOT NULL, " +
            "etag Text NOT NULL, " +
            "content_type Text NOT NULL, " +
            "content_encoding Text NOT NULL, " +
            "timestamp Text NOT NULL);"

    // asset 테이블 생성
    private val assetZipTableSql = "CREATE TABLE IF NOT EXISTS assetzip(idx Integer PRIMARY KEY AUTOINCREMENT, file Text NOT NULL);"

    // 리프레시 테이블 생성
    private val refreshHashTableSql = "CREATE TABLE IF NOT EXISTS refresh_hash_table(idx Integer PRIMARY KEY AUTOINCREMENT, refresh_hash_path Text NOT NULL,refresh_hash_value Text NOT NULL);"

    /**
     * IF NOT EXISTS lets these same SQL strings be reused when assetZipinsert and
     * refreshHashTableInsertAll recreate their tables after dropping them.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(directDownloadTableSql)
        db?.execSQL(assetZipTableSql)
        db?.execSQL(refreshHashTableSql)
    }

    /**
     * A version change leaves the existing tables and rows as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // DB 업데이트 할 경우 사용
    }

    // 직접 다운로드시 DB 갱신 함수들
    fun directDownloadinsert(filePath: String, etag: String?, contentType: String, contentEncoding: String, timestamp: String) {
        // Locks on the helper so two threads cannot both see zero updated rows and both insert a
        // row for the same file. The other methods in this class do not take this lock.
        synchronized(this) {
            val db = this.writableDatabase
            val values = ContentValues()
            values.put("file", filePath)
            values.put("etag", etag)
            values.put("content_type", contentType)
            values.put("content_encoding", contentEncoding)
            values.put("timestamp", timestamp)

            // update 시도
            var r = db.update("direcdownload", values, "file=?", arrayOf(filePath))
            if (r == 0) {
                db.insert("direcdownload", null, values)
            }
        }
    }

    fun directDownloaddelete(filePath: String) {
        val db = this.writableDatabase
        db.delete("direcdownload", "file=?", arrayOf(filePath))
    }

    fun directDownloadgetEtag(filePath: String): String? {
        val db = this.readableDatabase
        // Rows are read newest first and the loop keeps the last one read. If idx 5 and idx 3 both
        // match, the etag of idx 3 is returned.
        var cursor = db.query("direcdownload", null, "file=?", arrayOf(filePath), null, null, "idx DESC")
        // Stays "" when no row matches filePath.
        var etag = ""
        while (cursor.moveToNext()) {
            cursor.getInt(cursor.getColumnIndex("idx"))
            cursor.getString(cursor.getColumnIndex("file"))
            etag = cursor.getString(cursor.getColumnIndex("etag"))
            cursor.getString(cursor.getColumnIndex("timestamp"))
        }
        cursor.close()
        return etag
    }

    /**
     * Returns every stored download, newest idx first, with idx converted to a string. The list is
     * empty, not null, when the table has no rows.
     */
    fun directDownloadgetAll(): ArrayList<DirectDownloadModel>? {
        val db = this.readableDatabase
        val arr = ArrayList<DirectDownloadModel>()
        val cursor = db.query("direcdownload", null, null, null, null, null, "idx DESC")
        while (cursor.moveToNext()) {
            val idx = cursor.getInt(cursor.getColumnIndex("idx"))
            val file = cursor.getString(cursor.getColumnIndex("file"))
            val etag = cursor.getString(cursor.getColumnIndex("etag"))
            val content_type = cursor.getString(cursor.getColumnIndex("content_type"))
            val content_encoding = cursor.getString(cursor.getColumnIndex("content_encoding"))
            val timestamp = cursor.getString(cursor.getColumnIndex("timestamp"))
            arr.add(DirectDownloadModel(idx.toString(), file, etag, content_type, content_encoding, timestamp))
        }
        cursor.close()
        return arr
    }

    fun directDownloaddeleteAll() {
        val db = this.writableDatabase
        db.delete("direcdownload", null, null)
    }

    // ------------------------------------------------------------------------------------

    // AssetZip DB 갱신 함수들
    fun assetZipinsert(assetArr: ArrayList<String>) {
        // Replaces the whole asset list with assetArr. A readable assetzip table always exists,
        // even when assetArr is empty, because the table is recreated before the loop.
        val db = this.writableDatabase
        db.beginTransaction()
        // Dropping and recreating the table clears all old paths inside the same transaction as
        // the inserts.
        db.execSQL("DROP TABLE IF EXISTS assetzip")
        db.execSQL(assetZipTableSql)
        for (asset in assetArr) {
            val values = ContentValues()
            values.put("file", asset)
            db.insert("assetzip", null, values)
        }
        // Without this mark, endTransaction rolls back the drop and all the inserts.
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    /**
     * Returns the asset paths in reverse insertion order. The list is empty when there are no
     * rows.
     */
    fun assetZipgetAll(): ArrayList<String>? {
        val db = this.readableDatabase
        var arr = arrayListOf<String>()
        val cursor = db.query("assetzip", null, null, null, null, null, "idx DESC")
        while (cursor.moveToNext()) {
            cursor.getInt(cursor.getColumnIndex("idx"))
            val file = cursor.getString(cursor.getColumnIndex("file"))
            arr.add(file)
        }
        cursor.close()
        return arr
    }

    fun assetZipdeleteAll() {
        val db = this.writableDatabase
        db.delete("assetzip", null, null)
    }

    fun isInAssetTable(filePath: String): Boolean {
        val db = this.readableDatabase
        val cursor = db.query("assetzip", null, "file=?", arrayOf(filePath), null, null, "idx DESC")
        val count = cursor.count
        cursor.close()
        // True when at least one row has exactly this path. Matching is case- and slash-sensitive,
        // as stored.
        return if (count == 0) {
            false
        } else {
            true
        }
    }

    // ------------------------------------------------------------------------------------

    // Refresh 관련 DB 갱신 함수들
    fun refreshHashTableinsert(filePath: String, hash: String) {
        // The update-then-insert runs in one transaction, so a path never ends up with a missing
        // row between the two steps.
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("refresh_hash_path", filePath)
        values.put("refresh_hash_value", hash)
        db.beginTransaction()

        // update 시도
        var r = db.update("refresh_hash_table", values, "refresh_hash_path=?", arrayOf(filePath))
        if (r == 0) {
            db.insert("refresh_hash_table", null, values)
        }
        db.setTransactionSuccessful()
        db.endTransaction()
    }

    fun refreshHashTableInsertAll() {
        // 리프레시 테이블 스트링이 있다면
        if (HybridData.refreshTableString?.isNotBlank()!!) {
            val tick1 = System.currentTimeMillis()
            // Each line is expected as "path,hash". For example, "js\\app.js,abc" stores path
            // "js/app.js" and hash "abc".
            val rows = HybridData.refreshTableString?.split("\n")
            // 리프레시 테이블 안에 목록들이 있다면
            if (rows?.isNotEmpty()!!) {
                val db = this.writableDatabase
                db.beginTransaction()
                // Drop and recreate so the table mirrors exactly the current refresh string and
                // keeps no rows from earlier loads.
                db.execSQL("DROP TABLE IF EXISTS refresh_hash_table")
                db.execSQL(refreshHashTableSql)
                for (row in rows) {
                    try {
                        val v = row.split(",")
                        val values = ContentValues()
                        // Backslashes become slashes and surrounding spaces are trimmed only for
                        // the stored path.
                        values.put("refresh_hash_path", v[0].replace("\\", "/").trim())
                        values.put("refresh_hash_value", v[1])
                        db.insert("refresh_hash_table", null, values)
                        // The model entry gets v[0] as split, without the slash and trim
                        // normalisation. Entries are appended to any existing list, and nothing is
                        // added if the list is null.
                        HybridData.refreshUpdateModel?.add(RefreshUpdateModel(v[0], v[1])) // 미리 모델 리스트에도 추가해놓는다.
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
                db.setTransactionSuccessful()
                db.endTransaction()
            }
            val tick2 = System.currentTimeMillis()
            // Elapsed milliseconds for the parsing and the whole transaction.
            Log.d(logTag, "%%%%% Refresh DB Insert Finish time = ${tick2 - tick1}")
        }
    }

    fun updateRefreshModelWithDB() {
        // Starts a fresh list, so earlier entries are discarded before the table is read in idx
        // order, which is insertion order.
        HybridData.refreshUpdateModel = ArrayList()
        val db = this.readableDatabase
        val cursor = db.query("refresh_hash_table", null, null, null, null, null, "idx ASC")
        while (cursor.moveToNext()) {
            val path = cursor.getString(cursor.getColumnIndex("refresh_hash_path"))
            val hash = cursor.getString(cursor.getColumnIndex("refresh_hash_value"))
            HybridData.refreshUpdateModel?.add(RefreshUpdateModel(path, hash)) // 미리 모델 리스트에도 추가해놓는다.
        }
        cursor.close()
    }

    fun refreshHashTabledelete(filePath: String) {
        val db = this.writableDatabase
        db.delete("refresh_hash_table", "refresh_hash_path=?", arrayOf(filePath))
    }

    fun refreshHashTablegetHash(filePath: String): String? {
        val db = this.readableDatabase
        // Rows are read in ascending idx order, so the hash from the highest matching idx is
        // returned, or "" if none match.
        var cursor = db.query("refresh_hash_table", null, "refresh_hash_path=?", arrayOf(filePath), null, null, "idx ASC")
        var hash = ""
        while (cursor.moveToNext()) {
            val idx = cursor.getInt(cursor.getColumnIndex("idx"))
            val file = cursor.getString(cursor.getColumnIndex("refresh_hash_path"))
            hash = cursor.getString(cursor.getColumnIndex("refresh_hash_value"))
        }
        cursor.close()
        return hash
    }

    /**
     * Builds a map from String.hashCode of each stored path to its hash. Two paths with the same
     * hash code share one key, and the value read later replaces the earlier one.
     */
    fun setRefreshHashTableData(): SparseArray<String> {
        val refreshArray = SparseArray<String>()
        val db = this.readableDatabase
        // The transaction only groups the read. No rows are changed.
        db.beginTransaction()
        val cursor = db.query("refresh_hash_table", null, null, null, null, null, null)
        while (cursor.moveToNext()) {
            val file = cursor.getString(cursor.getColumnIndex("refresh_hash_path"))
            val hash = cursor.getString(cursor.getColumnIndex("refresh_hash_value"))
            // append is cheapest when keys arrive in ascending order. Otherwise SparseArray falls
            // back to a sorted insert.
            refreshArray.append(file.hashCode(), hash)
        }
        cursor.close()
        db.setTransactionSuccessful()
        db.endTransaction()
        return refreshArray
    }

    fun refreshHashTabledeleteAll() {
        val db = this.writableDatabase
        db.delete("refresh_hash_table", null, null)
    }
}
