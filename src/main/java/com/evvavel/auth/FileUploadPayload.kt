/*
 * Gson-serialized payload pairing file content with its file name.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName

internal data class FileUploadPayload(
    @SerializedName("data") val data: String?,
    @SerializedName("fileName") val fileName: String?
)
