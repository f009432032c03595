/*
 * Handles the result of a Fuel HTTP request in the QR certificate flow. A failed request is
 * reported through QRCertPlugin.showAlert with the error message and a localized string. On
 * success the response body is parsed as JSON and passed, together with the session, to
 * QRCertPlugin.requestServerRandom, which continues the flow. A body that is not valid JSON is
 * reported through the same alert path, and the nullable callback is passed through unchanged in
 * every case.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.apache.cordova.CallbackContext
import org.json.JSONException
import org.json.JSONObject

class QrCertResponseHandler3(
    private val plugin: QRCertPlugin,
    private val callback: CallbackContext?,
    private val session: QrCertRequest
) : (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when {
            result is Result.Failure -> QRCertPlugin.showAlert(
                plugin,
                callback,
                result.error.message,
                ServiceLocator.instance.getLocalizedString(AuthStrings.decode(""))
            )
            result is Result.Success -> {
                try {
                    // The raw response bytes are decoded as UTF-8 here instead of using the string
                    // carried inside the Result.
                    val responseObj = JSONObject(String(response.data, Charsets.UTF_8))
                    QRCertPlugin.requestServerRandom(plugin, responseObj, session, AuthStrings.decode(""), callback)
                } catch (e: JSONException) {
                    QRCertPlugin.showAlert(
                        plugin,
                        callback,
                        e.message,
                        ServiceLocator.instance.getLocalizedString(AuthStrings.decode(""))
                    )
                }

            }
        }
    }
}
