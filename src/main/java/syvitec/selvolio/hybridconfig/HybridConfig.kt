package syvitec.selvolio.hybridconfig

import java.util.ArrayList

import org.json.JSONArray

/**
 * One shared holder for the whole process. Every field is a mutable var, so anything read before
 * configuration is assigned gets the defaults below.
 */
object HybridConfig {
    var Debuggable: Boolean = false
    var AppId: String = ""
    var ServerUrl: String = "http://192.168.0.1:8080"
    var FrameworkType: String = "websquare"
    var ServerType: String = "SelvoLio"
    var StorageType: String = "E"
    var SPAPolicy: Boolean = false
    var StartPage: String = ""
    var ServiceFilter: String = ""
    var DirectDownloadPolicy: Boolean = false
    var SecurityPolicy: Boolean = false
    var SecurityTimerLimit: Long = 0
    var LocalUpdatePolicy: Boolean = false
    var RefreshUpdatePolicy: Boolean = false
    var RefreshUpdateURL: String = "/hybridResource/refresh.jsp"
    var CustomUpdatePolicy: Boolean = false
    var CustomUpdateURL: String = "/hybridEngine/template_android.zip"
    var Loggable: Boolean = true
    var FileEncryption: Boolean = false
    var FileEncryptionFilter: String = ""
    var FileEncryptionPath: String = ""
    var HybridConfigTarget: String = ""
    var ShowPermission: Boolean = false
    var InAppUpdateType: String = ""
    var InAppUpdateTarget: String = ""
    var InAppUpdateBackgroundPortraitImage: String = ""
    var InAppUpdateBackgroundLandscapeImage: String = ""
    var InAppUpdateProgressImage: String = ""
    var InAppUpdateCopyrightText: String = ""
    var InAppUpdateCopyrightTextColor: String = ""
    var InAppUpdateCopyrightTextSize: String = ""
    var ResourceLocationBase: String = ""
    var ResourceLocationEngineLocation: String = ""
    var ResourceLocationEnginePath: String = ""
    var ResourceLocationHybridJSLocation: String = ""
    var ResourceLocationHybridJSPath: String = ""
    var ResourceLocationHybridJSExtraFiles: String = ""
    var ResourceLocationExceptionFilter: String = ""
    /**
     * Unlike the other fields this has no default, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ResourceLocationExceptionTable: JSONArray
    /**
     * This stays null until assigned, so readers must handle the null case.
     */
    var WebviewFont: ArrayList<String>? = null
}
