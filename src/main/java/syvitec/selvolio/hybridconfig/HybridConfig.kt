/*
 * Keeps the hybrid app's settings in one process-wide singleton, whose public mutable properties
 * hold the defaults below until other code assigns them. Nothing here validates values.
 */
package syvitec.selvolio.hybridconfig

import java.util.ArrayList

import org.json.JSONArray

/**
 * Kotlin creates this object once, on first access, so every caller shares the same property
 * values.
 */
object HybridConfig {
    var debuggable: Boolean = false
    var appId: String = ""
    var serverUrl: String = "http://192.168.0.1:8080"
    var frameworkType: String = "websquare"
    var serverType: String = "SelvoLio"
    var storageType: String = "E"
    var SPAPolicy: Boolean = false
    var startPage: String = ""
    var serviceFilter: String = ""
    var directDownloadPolicy: Boolean = false
    var securityPolicy: Boolean = false
    var securityTimerLimit: Long = 0
    var localUpdatePolicy: Boolean = false
    var refreshUpdatePolicy: Boolean = false
    var refreshUpdateURL: String = "/hybridResource/refresh.jsp"
    var customUpdatePolicy: Boolean = false
    var customUpdateURL: String = "/hybridEngine/template_android.zip"
    var loggable: Boolean = true
    var fileEncryption: Boolean = false
    var fileEncryptionFilter: String = ""
    var fileEncryptionPath: String = ""
    var hybridConfigTarget: String = ""
    var showPermission: Boolean = false
    var inAppUpdateType: String = ""
    var inAppUpdateTarget: String = ""
    var inAppUpdateBackgroundPortraitImage: String = ""
    var inAppUpdateBackgroundLandscapeImage: String = ""
    var inAppUpdateProgressImage: String = ""
    var inAppUpdateCopyrightText: String = ""
    var inAppUpdateCopyrightTextColor: String = ""
    var inAppUpdateCopyrightTextSize: String = ""
    var resourceLocationBase: String = ""
    var resourceLocationEngineLocation: String = ""
    var resourceLocationEnginePath: String = ""
    var resourceLocationHybridJSLocation: String = ""
    var resourceLocationHybridJSPath: String = ""
    var resourceLocationHybridJSExtraFiles: String = ""
    var resourceLocationExceptionFilter: String = ""
    /**
     * Has no default, so reading it before anything assigns a JSONArray throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resourceLocationExceptionTable: JSONArray
    /**
     * Unlike the other settings, this starts as null, so callers must handle the case where no
     * font list was assigned.
     */
    var webviewFont: ArrayList<String>? = null
}
