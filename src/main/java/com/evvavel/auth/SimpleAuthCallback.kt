/*
 * Handles the HTTP reply that starts a simple-auth session. On success it logs the raw body and
 * parses it as JSON. A body carrying the result-message or error-report key goes to
 * AuthPreferences.handleJsonResponse. Any other body must hold a nested object with an auth id,
 * which is passed to AuthPreferences.startAuthWithId together with authToken and the session's
 * auth context. Parse errors and request failures both report false to the context callback, with
 * an action message and a distinct error code.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import syvitec.selvolio.utility.Log
import org.json.JSONException
import org.json.JSONObject

class SimpleAuthCallback(
    val session: AuthInitCoroutine,
    val authToken: String
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {

        when (result) {
            is Result.Success -> {
                // The whole response body is logged before any parsing, including bodies that
                // later fail to parse.
                Log.d(
                    AuthPreferences.className,
                    TracerDetector.decodeString("") + String(response.data, Charsets.UTF_8)
                )
                try {
                    // Parsing uses response.data rather than the ByteArray in the Success result.
                    val resultJson = JSONObject(response.data.toString(Charsets.UTF_8))

                    // 에러 처리를 위한 함수 호출
                    if (resultJson.has(AuthPreferences.instance.resultMessageKey) ||
                        resultJson.has(AuthPreferences.instance.errorReportKey)
                    ) {
                        // Either key is enough to treat the reply as an error or message result,
                        // and then no auth id is looked up.
                        AuthPreferences.handleJsonResponse(resultJson,
                            session.authContext.authType,
                            session.authContext.authAction,
                            session.authContext.callback
                        )
                    } else {
                        // 성공 케이스
                        // 실제 데이터가 있을 경우 처리
                        val intData = resultJson.getJSONObject(TracerDetector.decodeString(""))
                        // getJSONObject and getString throw JSONException when a key is missing,
                        // so a success body without these fields ends in JSON_PARSE_ERROR.
                        val authId = intData.getString(TracerDetector.decodeString(""))

                        // Only PIN auth also passes the context's token and password. Every other
                        // auth type uses the shorter call.
                        if (session.authContext.authType == SAAuthType.PIN) {
                            AuthPreferences.startAuthWithId(session.authContext.context,
                                authId,
                                authToken,
                                session.authContext.authType,
                                session.authContext.authAction,
                                session.authContext.callback,
                                session.authContext.token,
                                session.authContext.password
                            )
                        } else {
                            AuthPreferences.startAuthWithId(session.authContext.context,
                                authId,
                                authToken,
                                session.authContext.authType,
                                session.authContext.authAction,
                                session.authContext.callback
                            )
                        }
                    }
                } catch (e: JSONException) {
                    // Reports failure with the action message, JSON_PARSE_ERROR and the current
                    // auth action.
                    session.authContext.callback(
                        false,
                        AuthPreferences.buildActionMessage(session.authContext.authAction,
                            session.authContext.authType
                        ),
                        AuthConstants.SimpleAuthError.JSON_PARSE_ERROR,
                        session.authContext.authAction
                    )
                }
            }

            is Result.Failure -> {
                // A transport or HTTP failure gives REQUEST_FAILED. The error details are not
                // passed on.
                session.authContext.callback(
                    false,
                    AuthPreferences.buildActionMessage(session.authContext.authAction,
                        session.authContext.authType
                    ),
                    AuthConstants.SimpleAuthError.REQUEST_FAILED,
                    session.authContext.authAction
                )
            }
        }
    }
}
