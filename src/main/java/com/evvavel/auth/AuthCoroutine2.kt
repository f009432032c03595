package com.evvavel.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AuthCoroutine2(
    val session: ServerRequestHandler,
    val block: (Any?, Any?) -> Any?,
    val tag: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Runs the inner task on a fresh scope built on the default dispatcher
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext, DefaultContextCoroutine(this))
    }
}
