package com.evvavel.auth

import com.github.kittinunf.fuel.httpPost
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log
import kotlinx.coroutines.CoroutineScope

internal class AuthRequestCoroutine2(
    val request: BackgroundRequestCoroutine
) : suspend (CoroutineScope) -> Any {

    override suspend fun invoke(scope: CoroutineScope): Any {
        val simpleAuth = AuthPreferences.getSimpleAuth(AuthPreferences.instance)
        val authClient = simpleAuth!!.auth_client(request.title)
        val tags = if (request.message == SAAuthType.PIN) {
            AuthPreferences.buildTagJson(
                AuthPreferences.instance,
                request.context,
                authClient,
                SATagsEnum.TAG_AUTH,
                request.message,
                request.url,
                request.body
            )
        } else {
            AuthPreferences.buildTagJson(
                AuthPreferences.instance,
                request.context,
                authClient,
                SATagsEnum.TAG_AUTH,
                request.message
            )
        }

        Log.d(
            AuthPreferences.className(AuthPreferences.instance),
            AuthErrors.decodeString("") + tags
        )

        val url = HybridConfig.serverUrl + AuthErrors.decodeString("")
        return url.httpPost()
            .header(
                AuthErrors.decodeString("") to AuthErrors.decodeString(""),
                AuthErrors.decodeString("") to AuthPreferences.getWebCookies(AuthPreferences.instance)
            )
            .body(tags)
            .response(RegResponseHandler(this))
    }
}
