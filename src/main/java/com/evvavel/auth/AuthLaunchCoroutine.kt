/*
 * Holds the inputs of one authentication request and runs an AuthSession built from itself on the
 * default dispatcher.
 */
package com.evvavel.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthLaunchCoroutine(
    val context: Context?,
    val messageKey: String,
    val callback: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit,
    val action: AuthConstants.SimpleAuthAction
) {
    /**
     * The caller suspends until the session's run returns, while the session's work runs on
     * Dispatchers.Default.
     */
    suspend fun run() {
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        // the session runs on the default dispatcher's context
        withContext(coroutineScope.coroutineContext) { AuthSession(this@AuthLaunchCoroutine).run() }
    }
}
