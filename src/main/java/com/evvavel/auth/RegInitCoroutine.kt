/*
 * Starts registration by getting init data from the shared simpleAuth client and wrapping it into
 * a tag JSON body. It posts that body to the server with a cookie header and hands the reply to
 * SimpleAuthResponseHandler.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log

class RegInitCoroutine(
    val params: BackgroundTaskCoroutine
) {
    fun invokeSuspend(): Any {
        // Throws if simpleAuth has not been set before this runs.
        val simpleAuth = AuthPreferences.simpleAuth!!
        val regInit = simpleAuth.reg_init_client()
        // Only the PIN type passes title and subtitle into the tag JSON.
        val tagJson = if (params.label == SAAuthType.PIN) {
            AuthPreferences.buildTagJson(params.context, regInit, SATagsEnum.TAG_INIT_REG,
                params.label, params.title, params.subtitle
            )
        } else {
            // title and subtitle keep their default values
            AuthPreferences.buildTagJson(params.context, regInit, SATagsEnum.TAG_INIT_REG,
                params.label
            )
        }
        Log.d(AuthPreferences.className, AlertDialogHelper.xorDecode("") + tagJson)
        // Fuel's response() is asynchronous, so the returned value is the request handle, and the
        // reply is processed later by the handler.
        return ("${HybridConfig.serverUrl}" + RootCheckerRoutine.decryptString("")).httpPost()
            .header(
                AlertDialogHelper.xorDecode("") to RootCheckerRoutine.decryptString(""),
                AlertDialogHelper.xorDecode("") to AuthPreferences.readWebCookies()
            )
            .body(tagJson)
            .response(SimpleAuthResponseHandler(this))
    }
}
