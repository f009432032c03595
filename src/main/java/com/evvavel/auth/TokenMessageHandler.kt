/*
 * Handler callback that turns two message codes into token results. One code reports success with
 * no token. The other reads the token from the guard task, closes that task, then reports the
 * token.
 */
package com.evvavel.auth

import android.os.Handler
import android.os.Message
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import syvitec.selvolio.utility.Log

class TokenMessageHandler(
    val tokenManager: ServerRequestHandler
) : Handler.Callback {

    override fun handleMessage(message: Message): Boolean {
        val what = message.what
        when {
            what == 0x65 -> {
                tokenManager.callback(true, "")
                return true
            }
            what == 0x66 -> {
                val token = tokenManager.codeGuardTask.token
                Log.d(tokenManager.simpleName, RootCheckerRoutine.decryptString(""))
                // The token is read before close(), so the value is taken while the task is still
                // open.
                tokenManager.codeGuardTask.close()
                tokenManager.callback(true, token)
                return true
            }
            else -> {
                // Every other message is also reported as handled, without calling the callback.
                return true
            }
        }
    }
}
