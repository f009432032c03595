/*
 * Gson maps the JSON key language onto this nullable value, and toString wraps it between two
 * decoded strings.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName

data class LanguageSetting(
    @SerializedName("language") val language: String?
) {
    override fun toString(): String {
        return StringBuilder().insert(0, AuthStrings.decode("")).append(language)
            .append(StringDecoder.decode("")).toString()
    }
}
