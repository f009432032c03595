/*
 * Holds process-wide mutable state in a single Kotlin object, so every reader and writer in the
 * process shares one copy of these values. It has no methods, and most fields are plain vars with
 * no locking. Only the ConcurrentHashMap fields give thread-safe access to their contents.
 * Nullable collections start as null until assigned, and the scalars start at empty strings, false
 * or -1.
 */
package syvitec.selvolio.model

import android.net.Uri
import android.os.Handler
import android.util.SparseArray
import android.webkit.ValueCallback
import syvitec.selvolio.db.HybridDBHelper
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap

object HybridData {

    /**
     * Being lateinit, reading this before the first assignment throws
     * UninitializedPropertyAccessException, so it must be set before use.
     */
    lateinit var deviceType: String
    var timestamp: String = ""
    var appId: String = ""
    var appVersion: String = ""
    var storagePath: String = ""
    var execEngineUpdateType: Int = -1 // -1 ==> 기본값
    var engineVersion: String = ""
    var hybridVersion: String = ""
    var patchNumber: String = ""

    var currentEngineVersion: String = ""
    var serverEngineVersion: String = ""
    var localEngineVersion: String = ""

    var IAUFinish = false
    var inAppUpdateResID: Int? = null
    var inAppUpdateHandler: Handler? = null

    // PublicPush
    var execFromPublicPush: ConcurrentHashMap<String, Any>? = null

    // ResourceData
    var securityResourceData: ConcurrentHashMap<String, Long>? = null
    var resourceTimer: Timer? = null

    // DBHelper
    var dbHelper: HybridDBHelper? = null

    // DirectDownload
    var directDownloadData: ArrayList<DirectDownloadModel>? = null

    // Asset File List
    var assetFileList: ArrayList<String>? = null

    var localReourceCopyExec = false

    var refreshUpdateModel: ArrayList<RefreshUpdateModel>? = null

    /**
     * A ConcurrentHashMap rejects null keys and values, so putting a null header name or value
     * throws instead of being stored.
     */
    var baseHeaderMap: ConcurrentHashMap<String, String> = ConcurrentHashMap()

    var submissionUrl: String = ""

    var resourceIsChanged = false
    /**
     * Like deviceType, these lateinit lists must be assigned before any read, or the read throws.
     */
    lateinit var resourceLocationExceptionTable: ArrayList<ResourceLocationExceptionTable>
    var resourceLocationEngineIsLocal: Boolean = false
    var resourceLocationIsLocal: Boolean = false
    var resourceLocationRemoteOnly: Boolean = false
    lateinit var resourceLocationExceptionFilter: ArrayList<String>
    lateinit var resourceLocationHybridJSFileList: ArrayList<String>
    var resourceLocationHybridJSIsLocal: Boolean = false
    var serviceFilter: ArrayList<String>? = null

    var isWebsquare: Boolean = false

    // File Encryption Enable 관련
    var fileEncryptionFilter: ArrayList<String>? = null
    var fileEncryptionRuleTable: ConcurrentHashMap<String, String>? = null

    var localResourceHash: SparseArray<String>? = null
    var localResourceisChanged: Boolean = false

    /**
     * Stays null until set, and callers must check it before delivering the selected Uri array.
     */
    var webViewFilePathsCallback: ValueCallback<Array<Uri>>? = null
    var webViewCameraUri: Uri? = null
    var refreshFileSize = -1
    var refreshTableHash = ""
    var refreshTableString: String? = ""
}
