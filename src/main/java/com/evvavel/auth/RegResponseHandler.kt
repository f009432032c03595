/*
 * Interprets the server reply to an auth request made through AuthRequestCoroutine2 and reports
 * the outcome through owner.request.callback. Network failures, empty data and unparsable JSON
 * become failure calls carrying an action message and a SimpleAuthError code. Replies with result
 * or error fields go to AuthPreferences.handleJsonResponse instead. A good reply has its data
 * object tagged with the request title, is wrapped together with the value authTypeToTag gives for
 * the request message, and is sent as a success string. The class is itself a Fuel response
 * callback, so invoke only forwards to handleResponse.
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
import kotlin.text.Charsets

class RegResponseHandler(
    private val owner: AuthRequestCoroutine2
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        handleResponse(request, response, result)
    }

    fun handleResponse(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        when (result) {
            is Result.Failure -> {
                // Any transport or HTTP error reports FAILURE, and the body is not read.
                owner.request.callback.invoke(
                    false, AuthPreferences.buildActionMessage(owner.request.action, owner.request.message
                    ), AuthConstants.SimpleAuthError.FAILURE, owner.request.action
                )
                return
            }

            is Result.Success -> {
                Log.d(
                    AuthPreferences.className,
                    TracerDetector.decodeString("") + String(
                        response.data,
                        Charsets.UTF_8
                    )
                )
                try {
                    // A body that is not JSON throws JSONException here and ends in the PARSE
                    // branch.
                    val json = String(response.data, Charsets.UTF_8)
                        .let { JSONObject(it) }
                    SAAliasUtil.getAlias(AlertDialogHelper.xorDecode(""), owner.request.message)

                    // a response carrying error fields is handled by the manager
                    if (json.has(AuthPreferences.resultMessageKey) || json.has(AuthPreferences.errorReportKey)) {
                        AuthPreferences.handleJsonResponse(json, owner.request.message, owner.request.action,
                            owner.request.callback
                        )
                        return
                    }
                    val responseStr = String(response.data, Charsets.UTF_8)
                    val root = JSONObject(responseStr)
                    // getJSONObject throws JSONException if the key is missing or is not an
                    // object, which also ends in PARSE.
                    val dataObj = root.getJSONObject(TracerDetector.decodeString(""))
                    // A data object with no keys counts as EMPTY_RESPONSE rather than success.
                    if (dataObj.length() == 0) {
                        owner.request.callback.invoke(
                            false, AuthPreferences.buildActionMessage(owner.request.action, owner.request.message), AuthConstants.SimpleAuthError.EMPTY_RESPONSE,
                            owner.request.action
                        )
                        return
                    }
                    dataObj.put(AlertDialogHelper.xorDecode(""), owner.request.title)

                    // The success payload is the data object plus the auth-type tag, serialized to
                    // a string and passed with a null error code.
                    val resultObj = JSONObject()
                    resultObj.put(TracerDetector.decodeString(""), dataObj)
                    resultObj.put(
                        AlertDialogHelper.xorDecode(""),
                        AuthPreferences.authTypeToTag(owner.request.message)
                    )
                    owner.request.callback(true, resultObj.toString(), null, owner.request.action)
                    return
                } catch (e: JSONException) {
                    owner.request.callback(
                        false, AuthPreferences.buildActionMessage(owner.request.action, owner.request.message), AuthConstants.SimpleAuthError.PARSE, owner.request.action
                    )
                    return
                }
            }
        }
    }
}
