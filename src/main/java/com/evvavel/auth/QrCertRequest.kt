/*
 * Gson request body carrying a QR code, certificate code and language type.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName

class QrCertRequest(
    @SerializedName("qrCode") val qrCode: String?,
    @SerializedName("certCode") val certCode: String?,
    @SerializedName("langType") val langType: String?
)
