/*
 * Process-wide holder for a key, a settable token and the device ID store.
 */
package com.evvavel.auth

internal class SessionStore private constructor() {
    companion object Holder {
        private var key: String = StringDecoder.decode("")
        /**
         * Null until setToken is called.
         */
        private var token: String? = null

        @JvmStatic fun getKey() = key
        @JvmStatic fun setToken(t: String?) { token = t }
        @JvmStatic fun getToken() = token
        @JvmField val deviceIdStore = DeviceIdStore
    }
}
