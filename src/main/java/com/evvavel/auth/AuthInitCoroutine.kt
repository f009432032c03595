/*
 * Runs the init step of an auth exchange. It checks the stored auth object against the request's
 * alias, asks it for an init payload, wraps that payload into a tagged JSON body and posts it to
 * the server. The reply is handled later by SimpleAuthCallback, which gets this object and a value
 * read from the payload. Each failure before the request ends in the request's callback with false
 * and an error kind. AuthPreferences.simpleAuth must be set before invoke, or the non-null
 * assertion throws instead of reaching the callback.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.httpPost
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject

class AuthInitCoroutine(
    val authContext: AuthRequestCoroutine,
    val scope: CoroutineScope
) {
    suspend operator fun invoke() {

        val simpleAuth = AuthPreferences.simpleAuth!!

        if(simpleAuth.verify(authContext.alias)){
            val simpleAuth = AuthPreferences.simpleAuth!!
            // simpleAuth_init request 나갈 파라미터 추출
            val initRequestJson = simpleAuth.auth_init_client()
            // A payload equal to AuthPreferences.resultMessageKey counts as a failed init and is
            // reported as ERROR without any network call.
            if(initRequestJson != AuthPreferences.resultMessageKey){

                try{
                    val jsonObject = JSONObject(initRequestJson)
                    val initValue= jsonObject.getString(AuthStrings.decryptString(""))

                    // 서버에 초기화 요청을 보낼 결과 파라미터
                    val tagJson = when(authContext.authType){
                        // Only PIN passes the token and password into the tag body; every other
                        // auth type builds it from the payload and type alone.
                        SAAuthType.PIN -> {
                            AuthPreferences.buildTagJson(authContext.context, initRequestJson, SATagsEnum.TAG_INIT_AUTH, authContext.authType, authContext.token, authContext.password)
                        }
                        else -> {
                            AuthPreferences.buildTagJson(authContext.context, initRequestJson, SATagsEnum.TAG_INIT_AUTH, authContext.authType)
                        }
                    }

                    Log.d(AuthPreferences.className, AuthStrings.decryptString(""))

                    // 서버에 초기화 요청
                    (HybridConfig.serverUrl + AuthStrings.decryptString(""))
                        .httpPost()
                        .header(
                            AuthStrings.decryptString("") to AuthStrings.decryptString(""),
                            AuthStrings.decryptString("") to AuthPreferences.readWebCookies()
                        )
                        .body(tagJson)
                        .response(SimpleAuthCallback(this@AuthInitCoroutine, initValue))
                }catch (error: JSONException) {
                    // A JSONException from parsing the payload, reading its key or building the
                    // body skips the request and reports JSON_PARSE_ERROR.
                    authContext.callback(false, AuthPreferences.buildActionMessage(authContext.authAction, authContext.authType), AuthConstants.SimpleAuthError.JSON_PARSE_ERROR, authContext.authAction)
                }

            } else {
                authContext.callback(false, AuthPreferences.buildActionMessage(authContext.authAction, authContext.authType), AuthConstants.SimpleAuthError.ERROR, authContext.authAction)
            }
        }else{
            // A failed verify sends a small JSON object as the message, not the action message
            // that the other failure paths build.
            val errorResult = JSONObject()
            errorResult.put(AuthStrings.decryptString(""), AuthStrings.decryptString(""))
            authContext.callback(false, errorResult.toString(), AuthConstants.SimpleAuthError.VERIFY_FAILED, authContext.authAction)
        }
    }
}
