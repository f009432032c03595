package com.evvavel.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthCoroutine2(
    val session: ServerRequestHandler,
    val block: (Boolean, String?) -> Unit,
    val tag: String
) {

    suspend fun invoke(scope: CoroutineScope) {
        // Runs the inner task on a fresh scope built on the default dispatcher
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) { codeGuardInitLambda(this, this@AuthCoroutine2) }
    }
}
