/*
 * Carries an authentication request with its session id, nonce, optional context, client
 * credentials, result callback and action code, and runs it by passing itself to AuthWorkerTask on
 * the Default dispatcher.
 */
package com.evvavel.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthCoroutine(
    val request: JSONObject,
    val sessionId: String?,
    val nonce: String,
    val appContext: Context?,
    val clientKey: String?,
    val clientSecret: String?,
    val callback: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit,
    val functionCode: AuthConstants.SimpleAuthAction,
) {
    suspend fun execute()
    {
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext){
            // The calling coroutine suspends until run returns.
            AuthWorkerTask(this@AuthCoroutine).run()
        }
    }
}
