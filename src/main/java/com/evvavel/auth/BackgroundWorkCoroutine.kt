/*
 * Suspends the caller while initAgent runs on the Default dispatcher, then resumes once it has
 * returned.
 */
package com.evvavel.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundWorkCoroutine(val owner: ServerRequestHandler, val block: (Boolean, String?) -> Unit) {
    suspend fun run() {
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) { initAgent() }
    }
}
