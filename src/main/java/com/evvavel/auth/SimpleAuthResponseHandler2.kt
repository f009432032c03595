/*
 * Interprets the server's reply to the parent task's SimpleAuth registration request and reports
 * through that request's callback, always with its function code. A transport failure or a body
 * that is not JSON reports false with an action message built from the function code and nonce. A
 * reply with the result-message or error-report key goes to handleJsonResponse. Otherwise, a
 * nested string field decides between success and INVALID_RESPONSE.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import syvitec.selvolio.utility.Log
import org.json.JSONException
import org.json.JSONObject

class SimpleAuthResponseHandler2(
    private val parent: AuthWorkerTask
) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        handleResponse(request, response, result)
    }

    private fun handleResponse(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {
        when (result) {
            is Result.Failure -> {
                parent.registrationRequest.callback.invoke(
                    false,
                    AuthPreferences.instance.buildActionMessage(
                        parent.registrationRequest.functionCode,
                        parent.registrationRequest.nonce
                    ),
                    AuthConstants.SimpleAuthError.REQUEST_FAILED,
                    parent.registrationRequest.functionCode
                )
                return
            }

            is Result.Success -> {
                try {
                    val tag = AuthPreferences.instance.className
                    val builder = StringBuilder().insert(0, TracerDetector.decodeString(""))
                    // Logs the raw body under the AuthPreferences class-name tag, prefixed by a
                    // fixed string.
                    Log.d(
                        tag,
                        builder.append(String(response.data)).toString()
                    )

                    // The alias comes from the request nonce. It is deleted on the error-key and
                    // empty-field paths, but kept on success and on JSON errors.
                    val alias: String = SAAliasUtil.getAlias(
                        AuthConstants.decodeBase64(""),
                        parent.registrationRequest.nonce
                    )
                    val str = String(response.data)
                    val json = JSONObject(str)
                    // If either key is present, the whole JSON goes to handleJsonResponse with the
                    // same nonce, function code and callback.
                    if (json.has(AuthPreferences.instance.resultMessageKey)
                        || json.has(AuthPreferences.instance.errorReportKey)
                    ) {
                        SAAliasUtil.deleteAlias(alias)
                        AuthPreferences.instance.handleJsonResponse(
                            json,
                            parent.registrationRequest.nonce,
                            parent.registrationRequest.functionCode,
                            parent.registrationRequest.callback
                        )
                        return
                    }
                    // getJSONObject and getString throw JSONException when the nested object or
                    // field is missing. That case reaches the catch below as JSON_PARSE_ERROR, not
                    // INVALID_RESPONSE.
                    val string: String =
                        json.getJSONObject(TracerDetector.decodeString(""))
                            .getString(AuthConstants.decodeBase64(""))
                    // An empty field counts as invalid: the alias is removed and the full JSON
                    // text is returned with INVALID_RESPONSE.
                    if (string.isEmpty()) {
                        SAAliasUtil.deleteAlias(alias)
                        parent.registrationRequest.callback.invoke(
                            false,
                            json.toString(),
                            AuthConstants.SimpleAuthError.INVALID_RESPONSE,
                            parent.registrationRequest.functionCode
                        )
                        return
                    }
                    // Success returns the full JSON text, not just the extracted field, with a
                    // null error.
                    parent.registrationRequest.callback.invoke(
                        true,
                        json.toString(),
                        null,
                        parent.registrationRequest.functionCode
                    )
                    return
                } catch (e: JSONException) {
                    // Also catches a malformed body from JSONObject(str) and reports the action
                    // message instead of the body.
                    parent.registrationRequest.callback.invoke(
                        false,
                        AuthPreferences.instance.buildActionMessage(
                            parent.registrationRequest.functionCode,
                            parent.registrationRequest.nonce
                        ),
                        AuthConstants.SimpleAuthError.JSON_PARSE_ERROR,
                        parent.registrationRequest.functionCode
                    )
                    return
                }
            }
        }
    }
}
