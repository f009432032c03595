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
                params.callback(
                    false,
                    AuthPreferences.buildFailureResult(AuthPreferences.getInstance(), params.tag, params.authType),
                    AuthConstants.SimpleAuthError.REQUEST_FAILED,
                    params.tag
                )
            }
            is Result.Success -> {
                try {
                    Log.d(AuthPreferences.getClassName(AuthPreferences.getInstance()), AuthErrors.decodeString("") + String(response.data))
                    val json = JSONObject(String(response.data))
                    // Response already carries a result tag or an error detail
                    if (json.has(AuthPreferences.getInstance().getResponseTag()) || json.has(AuthPreferences.getInstance().getErrorDetailKey())) {
                        AuthPreferences.handleJsonResponse(
                            AuthPreferences.getInstance(),
                            json,
                            params.authType,
                            params.tag,
                            params.callback
                        )
                        return
                    }
                    // Clear stored aliases when the certificate belongs to another customer
                    val pinObj = JSONObject(json.getJSONObject(AuthPreferences.getInstance().getAuthMessage()).getString(AuthPreferences.getInstance().getPinLabel()))
                    if (pinObj.has(AuthErrors.decodeString(""))) {
                        val cusNo = pinObj.getString(AuthErrors.decodeString(""))
                        if (AuthPreferences.getSimpleAuth(AuthPreferences.getInstance())?.isExistCusNoInCert()!!) {
                            if (!AuthPreferences.getSimpleAuth(AuthPreferences.getInstance())?.isEqualCusNoToCertCusNo(cusNo)!!) {
                                AuthPreferences.getSimpleAuth(AuthPreferences.getInstance())?.clearAllAlias()
                            }
                        }
                    } else {
                        throw SAOperatorException(AuthErrors.decodeString(""))
                    }
                    // Branch on auth type
                    if (params.authType == SAAuthType.PIN) {
                        AuthPreferences.startJsonAuth(
                            AuthPreferences.getInstance(),
                            params.callbackContext,
                            params.requestInfo,
                            params.authType,
                            json,
                            params.tag,
                            params.callback,
                            params.pinData,
                            params.pinExtra
                        )
                    } else {
                        AuthPreferences.startJsonAuth(
                            AuthPreferences.getInstance(),
                            params.callbackContext,
                            params.requestInfo,
                            params.authType,
                            json,
                            params.tag,
                            params.callback
                        )
                    }
                } catch (e: JSONException) {
                    params.callback(false, null, AuthConstants.SimpleAuthError.INVALID_RESPONSE, params.tag)
                }
            }
        }
    }
}
