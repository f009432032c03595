/*
 * invokeSuspend runs sendRecordedVideo on Dispatchers.Default and suspends until it returns.
 */
package com.evvavel.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SendVideoCoroutine(val host: BackgroundWorkHost) {

    // Runs the follow-up work on the default dispatcher.
    suspend fun invokeSuspend() {
        // The scope only lends its context; nothing is launched in it.
        val dispPatchQueue = CoroutineScope(Dispatchers.Default)
        dispPatchQueue.coroutineContext.let { coroutineContext ->
            withContext(coroutineContext) { sendRecordedVideo(this@SendVideoCoroutine) }
        }
    }

}
