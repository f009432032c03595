package com.evvavel.auth

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BackgroundRequestCoroutine(val title: String,
                                 val message: String,
                                 val context: Context,
                                 val urlPath: String,
                                 val params: String,
                                 val callback: (String?, JSONObject?, FailureMsg?, ResponseMsg?) -> Unit,
                                 val action: AuthConstants.SimpleAuthAction,
                                 val loginNo: String) {

    // Runs the request on the default dispatcher.
    suspend fun run() {
        withContext(CoroutineScope(Dispatchers.Default).coroutineContext) {
            val coroutine = AuthRequestCoroutine2(this@BackgroundRequestCoroutine)
            coroutine.run()
        }
    }
}
