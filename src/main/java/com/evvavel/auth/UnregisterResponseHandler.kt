/*
 * Handles the reply to a simple-auth unregister request sent with Fuel and reports the outcome
 * through the session's callback as success, message, error and action. A failed request reports
 * FAILURE and an unparsable body reports PARSE, each with the action's message. A JSON body
 * carrying a result message or error report is handed to AuthPreferences.handleJsonResponse. Any
 * other JSON body counts as success after the stored alias for the message key is deleted.
 */
package com.evvavel.auth

import com.evvavel.auth.AuthConstants.SimpleAuthError
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import syvitec.selvolio.utility.Log
import org.json.JSONException
import org.json.JSONObject

class UnregisterResponseHandler(val host: AuthSession) :
    (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        handleResponse(request, response, result)
    }

    fun handleResponse(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        if (result is Result.Failure) {
            host.params.callback.invoke(
                false,
                AuthPreferences.buildActionMessage(host.params.action, host.params.messageKey),
                SimpleAuthError.FAILURE,
                host.params.action
            )
            return
        }
        if (result is Result.Success) {
            // Kotlin's String(ByteArray) reads the body as UTF-8; the whole body is logged before
            // parsing.
            Log.d(AuthPreferences.className, RootCheckerRoutine.decryptString("").plus(String(response.data)))
            try {
                val jsonText = String(response.data)
                val obj = JSONObject(jsonText)
                // Either key alone sends the reply down the error path, whatever its value.
                val hasError = obj.has(AuthPreferences.resultMessageKey) || obj.has(AuthPreferences.errorReportKey)
                if (hasError) {
                    AuthPreferences.handleJsonResponse(obj, host.params.messageKey, host.params.action, host.params.callback)
                } else {
                    // No error fields: drop the stored alias and report the raw response as success
                    SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(AlertDialogHelper.decodeString(""), host.params.messageKey))
                    // The message is the body as JSONObject writes it again, so spacing and key
                    // order can differ from what the server sent.
                    host.params.callback.invoke(true, obj.toString(), null, host.params.action)
                }
            } catch (e: JSONException) {
                host.params.callback.invoke(false, AuthPreferences.buildActionMessage(host.params.action, host.params.messageKey), SimpleAuthError.PARSE, host.params.action)
            }
        }
    }
}
