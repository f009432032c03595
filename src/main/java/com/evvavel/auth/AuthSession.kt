/*
 * Run builds the unregister message from the SDK client, wraps it as tag JSON with the caller's
 * context and message key, logs it, and posts it with two headers, one of which carries the web
 * cookies.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.httpPost
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log

/**
 * 간편인증 해지 요청: SDK 의 해지 메시지를 만들어 서버에 보내고, 응답은 UnregisterResponseHandler 가 처리한다.
 * @property params AuthPreferences.startAuthRequest 의 인자 (인증 타입, 동작, 결과 콜백)
 */
class AuthSession(val params: AuthLaunchCoroutine) {

    fun run(): Any {
        // AuthPreferences.simpleAuth must be set before run, or the !! throws
        // NullPointerException.
        val unregData = AuthPreferences.simpleAuth!!.unreg_client()
        val tagJson = AuthPreferences.buildTagJson(params.context, unregData, SATagsEnum.TAG_UNREG, params.messageKey)

        Log.d(AuthPreferences.className, AuthConstants.decode("") + tagJson)

        // Fuel's response call starts the POST asynchronously and returns at once, so run returns
        // that request handle and not the reply.
        return (HybridConfig.serverUrl + AuthConstants.decode(""))
            .httpPost()
            .header(
                AuthConstants.decode("") to AuthConstants.decode(""),
                AuthConstants.decode("") to AuthPreferences.readWebCookies()
            )
            .body(tagJson)
            .response(UnregisterResponseHandler(this))
    }
}
