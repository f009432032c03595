/*
 * Holds the inputs of one background auth step (label, context, texts, token, action and result
 * callback) and runs it through a RegInitCoroutine built from this object.
 */
package com.evvavel.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundTaskCoroutine(
    val label: String,
    val context: Context?,
    val title: String?,
    val subtitle: String?,
    val callback: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit,
    val action: AuthConstants.SimpleAuthAction,
    val token: String?
) {

    // Runs RegInitCoroutine on the default dispatcher.
    suspend fun execute() {
        val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default)
        val backgroundJob: RegInitCoroutine = RegInitCoroutine(this)
        // The caller suspends until invokeSuspend returns.
        withContext(coroutineScope.coroutineContext) { backgroundJob.invokeSuspend() }
    }
}
