/*
 * Gson-mapped holder of one nullable "name" value, whose toString wraps it between two decoded
 * strings.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

data class NamedValue(
    @SerializedName("name") val value: String?
) {
    override fun toString(): String {
        return AuthStrings.decrypt("") + value + RootCheckerRoutine.decryptString("")
    }
}
