/*
 * Carries one boolean status that Gson reads from the JSON field named status, and prints it
 * through toString.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName

data class AuthStatus(@SerializedName(value = "status")
                      val status: Boolean) {

    override fun toString(): String {
        return AlertDialogHelper.xorDecode("") + status + AlertDialogHelper.xorDecode("")
    }
}
