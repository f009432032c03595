/*
 * Carries a push token that Gson maps to the JSON key deviceToken.
 */
package syvitec.selvolio.model

import com.google.gson.annotations.SerializedName

data class FCMPushToken (
    @SerializedName("deviceToken") val token: String
)
