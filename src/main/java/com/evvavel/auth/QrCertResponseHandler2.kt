/*
 * Fuel response handler for a QR certificate request. A failed request shows an alert with the
 * error message and a localized string, then returns. A successful one parses the body as JSON and
 * forwards it, with the host's topic, function name and options, to QRCertPlugin.postJson. A body
 * that does not parse ends in an alert that carries the parse error instead.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class QrCertResponseHandler2(
    private val host: PostResponseLambda,
    private val response: Response
) : Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, resp: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Failure -> {
                val alertMessage = result.error.message
                QRCertPlugin.showAlert(host.owner.plugin, host.owner.callbackContext, alertMessage, ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode("")))
                return
            }

            is Result.Success -> {
                try {
                    // Get raw response
                    val responseBody = String(response.data, Charsets.UTF_8)

                    // Parse it as a JSONObject
                    val userInfoJson = JSONObject(responseBody)

                    // Pass 'userInfoJson' directly to postJson
                    QRCertPlugin.postJson(
                        host.owner.plugin,
                        userInfoJson,
                        host.topic,
                        host.owner.functionName,
                        host.owner.options,
                        host.owner.callbackContext
                    )



                } catch (e: JSONException) {
                    // Handle the case where the response is not a valid JSON
                    QRCertPlugin.showAlert(host.owner.plugin, host.owner.callbackContext, e.message, ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString("")))
                }
            }
        }
    }
}
