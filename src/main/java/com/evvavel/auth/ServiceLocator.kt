/*
 * Keeps the process-wide language choice and a JSON table of localized text. Until loadLanguage
 * runs, the language stays PRIMARY, and until setJsonConfigChecked runs, every lookup returns an
 * empty string. getLocalizedString picks the section for the current language, reads the key and
 * fills in system property values.
 */
package com.evvavel.auth

import android.content.Context
import com.selrilia.global.cn.bank.type.Language
import org.json.JSONException
import org.json.JSONObject

object ServiceLocator {
    val instance: ServiceLocator get() = this

    var language: Language = Language.PRIMARY

    var jsonConfig: JSONObject? = null

    fun setJsonConfigChecked(config: JSONObject) {
        jsonConfig = config
    }

    fun loadLanguage(ctx: Context) {
        val prefs = ctx.getSharedPreferences(
            AuthStrings.decrypt(""),
            Context.MODE_PRIVATE
        )
        val saved = prefs.getString(
            AuthStrings.decrypt(""),
            AuthStrings.decrypt("")
        )

        // Only a stored value equal to this decoded string selects SECONDARY, and every other
        // value gives PRIMARY.
        language = if (saved == AuthStrings.decrypt("")) {
            Language.SECONDARY
        } else {
            Language.PRIMARY
        }
    }

    fun readSavedLanguage(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(
            AuthStrings.decrypt(""),
            Context.MODE_PRIVATE
        )
        return prefs.getString(
            AuthStrings.decrypt(""),
            AuthStrings.decrypt("")
        )!!
    }

    fun getLocalizedString(key: String?): String {
        val sectionKey = when (language) {
            Language.PRIMARY -> AuthStrings.decrypt("")
            Language.SECONDARY -> AuthStrings.decrypt("")
        }

        val config = jsonConfig ?: return ""
        // A missing section makes getJSONObject throw JSONException here, outside the try, so the
        // exception reaches the caller.
        val section = config.getJSONObject(sectionKey)
        if (!section.has(key)) return ""

        return try {
            val raw = section.getString(key!!)
            // Four case-insensitive replacements swap markers for system property values. An unset
            // property makes the !! throw, which the JSONException handler does not catch.
            raw.replace(AuthStrings.decrypt(""), System.getProperty(AuthStrings.decrypt(""))!!, ignoreCase = true)
                .replace(AuthStrings.decrypt(""), System.getProperty(AuthStrings.decrypt(""))!!, ignoreCase = true)
                .replace(AuthStrings.decrypt(""), System.getProperty(AuthStrings.decrypt(""))!!, ignoreCase = true)
                .replace(AuthStrings.decrypt(""), System.getProperty(AuthStrings.decrypt(""))!!, ignoreCase = true)
                .let { if (it.isBlank()) "" else it }
        } catch (_: JSONException) {
            ""
        }
    }
}
