/*
 * Gson model for the gotoLogin JSON flag; it stays null when the key is absent.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName

data class GotoLoginFlag(
    @SerializedName("gotoLogin")
    val gotoLogin: Boolean?
)
