/*
 * Holds the parameters of one background auth request and runs it through AuthRequestCoroutine2,
 * which is given this holder and invoked with the resulting coroutine scope.
 */
package com.evvavel.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundRequestCoroutine(val title: String,
                                 val message: String,
                                 val context: Context?,
                                 val urlPath: String?,
                                 val params: String?,
                                 val callback: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit,
                                 val action: AuthConstants.SimpleAuthAction,
                                 val loginNo: String) {

    // Runs the request on the default dispatcher.
    suspend fun run() {
        // The context comes from a freshly built scope on Dispatchers.Default, so the caller
        // suspends until the request block returns; the scope object itself is not stored
        // anywhere.
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            // Passing the holder itself gives the request access to title, message, path, params,
            // callback, action and loginNo.
            val coroutine = AuthRequestCoroutine2(this@BackgroundRequestCoroutine)
            coroutine.invoke(this)
        }
    }
}
