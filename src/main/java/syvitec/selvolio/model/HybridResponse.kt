/*
 * Singleton holding Gson-annotated request and response shapes plus shared mutable slots for a
 * response header, body and patch-file list. The nested classes map JSON keys through
 * @SerializedName, so a Kotlin property name can differ from its wire name, as with patchnumber.
 * Because this is an object, every caller reads and writes the same responseHeader, responseBody
 * and patchFiles.
 */
package syvitec.selvolio.model

import com.google.gson.annotations.SerializedName

object HybridResponse {
    /**
     * Returns the object itself, so HybridResponse.instance and HybridResponse are the same
     * reference.
     */
    val instance: HybridResponse get() = this

    data class RequestBody(
        @SerializedName("timestamp") private val timestamp: String = "",
        @SerializedName("patchNumber") private val patchNumber: String = "",
        @SerializedName("appid") private val appid: String = "",
        @SerializedName("method") private val method: String = "",
        @SerializedName("hybridVersion") private val hybridVersion: String = "",
        @SerializedName("engineVersion") private val engineVersion: String = "",
        @SerializedName("securityPolicy") private val securityPolicy: Boolean = false
    )

    /**
     * Reading this before anything assigns it throws UninitializedPropertyAccessException, and the
     * same holds for responseBody.
     */
    lateinit var responseHeader: ResponseHeader

    /**
     * Only engineStatus and engineURL are public; the other fields are private and unreadable from
     * Kotlin outside this class.
     */
    data class ResponseHeader(
        @SerializedName("timestamp") private val timestamp: String = "",
        @SerializedName("appid") private val appid: String = "",
        @SerializedName("engineStatus") val engineStatus: String = "",
        @SerializedName("method") private val method: String = "",
        @SerializedName("engineURL") val engineURL: String = ""
    )

    lateinit var responseBody: ResponseBody

    data class ResponseBody(
        @SerializedName("count") var count: Int = 0,
        @SerializedName("patchFiles") var patchFiles: MutableList<MutableMap<String, String>>? = null,
        @SerializedName("securityRuleTable") var securityRuleTable: String? = null
    )

    /**
     * Starts empty and is shared process-wide; it is separate from ResponseBody.patchFiles, which
     * holds raw string maps.
     */
    var patchFiles: ArrayList<ResponsePatchFiles> = ArrayList()

    data class ResponsePatchFiles(
        @SerializedName("timestamp") private val timestamp: String = "",
        @SerializedName("basephase") private val basephase: String = "",
        @SerializedName("path") private val path: String = "",
        @SerializedName("patchnumber") private val patchnumber: String = "",
        @SerializedName("filename") private val filename: String = "",
        @SerializedName("version") private val version: String = "",
        @SerializedName("size") private val size: String = ""
    )
}
