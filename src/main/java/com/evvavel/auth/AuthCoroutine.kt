package com.evvavel.auth

import android.content.Context
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthCoroutine(
    private val encData: JSONObject?,
    private val sessionId: String,
    private val nonce: String,
    private val appContext: Context,
    private val clientKey: String,
    private val clientSecret: String,
    private val callback: Function4<*, *, *, *, *>,
    private val functionCode: AuthConstants.SimpleAuthAction,
) {
    suspend fun execute()
    {
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext){
            AuthWorkerTask(this@AuthCoroutine)
        }
    }
}
