/*
 * Carries the fields of an app ID check error, read from JSON keys by Gson; every field is private
 * and nullable, so only the description and the text form are exposed.
 */
package syvitec.selvolio.error

import com.google.gson.annotations.SerializedName

// 앱아이디 체크 오류시 문제 사유 전달에 사용하는 클래스
data class AppIdError (
        @SerializedName("timestamp") private val timestamp: String?,
        @SerializedName("appid") private val appId: String?,
        @SerializedName("method") private val method: String?,
        @SerializedName("status") private val status: String?,
        @SerializedName("description") private val description :String?) {

    fun getDescription():String? {
        return description
    }

    override fun toString():String {
        return "AppIDError(timestamp=$timestamp, appid=$appId, method=$method, status=$status, description=$description)"
    }
}
