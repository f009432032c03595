package com.evvavel.auth

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun backgroundWork(owner: ServerRequestHandler, block: (Context?, Intent?) -> Unit) {
    withContext(CoroutineScope(Dispatchers.Default).coroutineContext) { runKillAgent(owner, block) }
}
