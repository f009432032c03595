package com.evvavel.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A class that handles coroutines for authentication requests.
 */
class AuthRequestCoroutine(val alias: String?, val authType: String, val context: Context?, val token: String?, val password: String?, val callback: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit, val authAction: AuthConstants.SimpleAuthAction) {

    /**
     * Runs [AuthInitCoroutine] in a new scope on the default dispatcher.
     */
    public suspend fun invokeSuspend() {
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) { AuthInitCoroutine(this@AuthRequestCoroutine, this).invoke() }
    }
}
