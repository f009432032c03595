/*
 * Builds an authentication tag payload from the pending request and posts it to the configured
 * server, passing the reply to a response handler. The shared simple-auth instance must be set
 * before invoke runs, because it is force-unwrapped and a null value throws.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.httpPost
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log
import kotlinx.coroutines.CoroutineScope

class AuthRequestCoroutine2(
    val request: BackgroundRequestCoroutine
) {

    suspend fun invoke(scope: CoroutineScope): Any {
        val simpleAuth = AuthPreferences.simpleAuth
        val authClient = simpleAuth!!.auth_client(request.title)
        // Only PIN requests pass the URL path and params into the tag JSON; every other auth type
        // builds tags from context, client, tag and type alone.
        val tags = if (request.message == SAAuthType.PIN) {
            AuthPreferences.buildTagJson(request.context,
                authClient,
                SATagsEnum.TAG_AUTH,
                request.message,
                request.urlPath,
                request.params
            )
        } else {
            AuthPreferences.buildTagJson(request.context,
                authClient,
                SATagsEnum.TAG_AUTH,
                request.message
            )
        }

        Log.d(
            AuthPreferences.className,
            AuthErrors.decodeString("") + tags
        )

        val url = HybridConfig.serverUrl + AuthErrors.decodeString("")
        return url.httpPost()
            .header(
                AuthErrors.decodeString("") to AuthErrors.decodeString(""),
                AuthErrors.decodeString("") to AuthPreferences.readWebCookies()
            )
            .body(tags)
            .response(RegResponseHandler(this))
    }
}
