/*
 * Registers a client with the server. It pulls a nested token out of the coroutine's request, runs
 * it through SimpleAuth reg_client, wraps the result as TAG_REG tag JSON and posts it, handing the
 * reply to SimpleAuthResponseHandler2.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.httpPost
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log
import org.json.JSONObject

class AuthWorkerTask(val registrationRequest: AuthCoroutine) {
    fun run() = with(registrationRequest) {
    // The token is a JSON string under pinLabel inside authMessage, so it is parsed again; a
    // missing key throws JSONException.
    val tokenObj = JSONObject(this.request.getJSONObject(AuthPreferences.instance.authMessage).getString(AuthPreferences.instance.pinLabel))
    val fp = tokenObj.getString(AuthPreferences.instance.fingerprintLabel)
    // simpleAuth must be set first or !! throws; sessionId goes in only as its SHA-256.
    val regData = AuthPreferences.instance.simpleAuth!!.reg_client(tokenObj.toString(), fp, SAAliasUtil.makeSha256(sessionId))
    val json: String
    if (nonce == SAAuthType.PIN)
        json = AuthPreferences.instance.buildTagJson(appContext, regData, SATagsEnum.TAG_REG, nonce,
                clientKey, clientSecret)
    else
        json = AuthPreferences.instance.buildTagJson(appContext, regData, SATagsEnum.TAG_REG, nonce)
    Log.d(AuthPreferences.instance.className, decodeString(""))
    (HybridConfig.serverUrl + decodeText(""))
            .httpPost()
            .header(Pair(decodeString(""), decodeText("")),
                    Pair(decodeString(""), AuthPreferences.instance.readWebCookies()))
            .body(json)
            .response(SimpleAuthResponseHandler2(this@AuthWorkerTask))
    }
}
