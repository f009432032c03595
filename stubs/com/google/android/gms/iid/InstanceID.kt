// Stands in for Google Play services' InstanceID (play-services-iid), which is not served.
// One id is made per install the first time it is asked for and kept in the app's preferences.
package com.google.android.gms.iid

import android.content.Context
import android.os.Bundle
import java.util.UUID

class InstanceID private constructor(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val id: String?
        get() = synchronized(InstanceID::class.java) {
            prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().replace("-", "").also {
                prefs.edit().putString(KEY_ID, it).commit()
            }
        }

    companion object {
        private const val PREFS = "com.google.android.gms.iid.InstanceID"
        private const val KEY_ID = "id"

        @JvmStatic
        fun getInstance(context: Context, extras: Bundle?): InstanceID = InstanceID(context)
    }
}
