/*
 * Handles the reply to the serial-number check in the certificate flow. A failure shows an alert
 * with the error message and a localized title. A success posts postData to a second path on the
 * plugin's base URL and hands that reply, together with the first response, to
 * QrCertResponseHandler2.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.json.JSONObject

class PostResponseLambda(val handler: CertAuthCallback, val postData: JSONObject,
                         val requestPath: String?) : (Request, Response, Result<String, FuelError>) -> Unit {
    // the names the follow-up reply (QrCertResponseHandler2) reads the flow by
    val owner: CertAuthCallback get() = handler
    val topic: QrCertRequest get() = handler.clientInfo

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        if (result is Result.Failure) {
            QRCertPlugin.showAlert(handler.plugin, handler.callbackContext, result.error.message,
                    ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")))
        } else if (result is Result.Success) {
            // The first reply's body is not read here; only its success triggers the follow-up
            // POST.
            val url = handler.plugin.baseUrl + ErrorStrings.decode("")
            url.httpPost().body(postData.toString()).responseString(QrCertResponseHandler2(this, response))
        }
    }
}

/** The serial-number check's reply handler, as CertAuthCallback names it. */
typealias SerialAuthResponseHandler = PostResponseLambda
