/*
 * Handles the HTTP reply to a simple-auth request made with Fuel and reports outcomes through the
 * callback in the holder's params. A failed request reports REQUEST_FAILED. A successful reply is
 * parsed as JSON, and if it already carries a result or error key it goes to
 * AuthPreferences.handleJsonResponse. Otherwise the customer number in the nested PIN message is
 * checked against the certificate, and the JSON is passed to startJsonAuth to continue the flow.
 * Malformed JSON, or a missing customer-number key, reports INVALID_RESPONSE.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException
import syvitec.selvolio.utility.Log
import org.json.JSONException
import org.json.JSONObject

class SimpleAuthResponseHandler(val holder: RegInitCoroutine) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        handleResponse(request, response, result)
    }

    fun handleResponse(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        val params = holder.params
        when (result) {
            is Result.Failure -> {
                // A Fuel failure, whether transport or status, never reads the body and reports
                // REQUEST_FAILED with a message built from action and label.
                params.callback(
                    false,
                    AuthPreferences.buildActionMessage(params.action, params.label),
                    AuthConstants.SimpleAuthError.REQUEST_FAILED,
                    params.action
                )
            }
            is Result.Success -> {
                try {
                    // The raw body is logged before parsing, so it shows up even when JSONObject
                    // rejects it.
                    Log.d(AuthPreferences.className, AuthErrors.decodeString("") + String(response.data))
                    // A JSONException thrown here or in the nested lookups below is caught at the
                    // end and reported as INVALID_RESPONSE.
                    val json = JSONObject(String(response.data))
                    // Response already carries a result tag or an error detail
                    if (json.has(AuthPreferences.instance.resultMessageKey) || json.has(AuthPreferences.instance.errorReportKey)) {
                        AuthPreferences.handleJsonResponse(json,
                            params.label,
                            params.action,
                            params.callback
                        )
                        // Returning here skips both the customer-number check and startJsonAuth.
                        return
                    }
                    // Clear stored aliases when the certificate belongs to another customer
                    val pinObj = JSONObject(json.getJSONObject(AuthPreferences.instance.authMessage).getString(AuthPreferences.instance.pinLabel))
                    if (pinObj.has(AuthErrors.decodeString(""))) {
                        val cusNo = pinObj.getString(AuthErrors.decodeString(""))
                        // Aliases are cleared only when the certificate holds a customer number
                        // that differs from the one in the response. A certificate without one
                        // keeps its aliases.
                        if (AuthPreferences.simpleAuth?.isExistCusNoInCert()!!) {
                            if (!AuthPreferences.simpleAuth?.isEqualCusNoToCertCusNo(cusNo)!!) {
                                AuthPreferences.simpleAuth?.clearAllAlias()
                            }
                        }
                    } else {
                        // A PIN object without the expected key becomes SAOperatorException, so it
                        // takes the same INVALID_RESPONSE path as bad JSON.
                        throw SAOperatorException(AuthErrors.decodeString(""))
                    }
                    // Branch on auth type
                    if (params.label == SAAuthType.PIN) {
                        AuthPreferences.startJsonAuth(params.context,
                            params.token,
                            params.label,
                            json,
                            params.action,
                            params.callback,
                            params.title,
                            params.subtitle
                        )
                    } else {
                        AuthPreferences.startJsonAuth(params.context,
                            params.token,
                            params.label,
                            json,
                            params.action,
                            params.callback
                        )
                    }
                } catch (e: JSONException) {
                    params.callback(false, AuthPreferences.buildActionMessage(params.action, params.label), AuthConstants.SimpleAuthError.INVALID_RESPONSE, params.action)
                } catch (e: SAOperatorException) {
                    params.callback(false, AuthPreferences.buildActionMessage(params.action, params.label),
                        AuthConstants.SimpleAuthError.INVALID_RESPONSE, params.action)
                }
            }
        }
    }
}
