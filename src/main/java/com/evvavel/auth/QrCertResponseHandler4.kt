/*
 * Fuel response callback for a QR certificate request: a failed request shows an alert with the
 * error message, while a successful one parses the raw body as JSON and passes it to
 * QRCertPlugin.processResponse together with the server random and the plugin, client info, auth
 * type and callback context that the CertAuthCallback holds.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.json.JSONException
import org.json.JSONObject

class QrCertResponseHandler4(private val authCallback: CertAuthCallback, private val serverRandom: String?): (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        handleResponse(request, response, result)
    }

    fun handleResponse(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Failure -> {
                QRCertPlugin.showAlert(
                    authCallback.plugin,
                    authCallback.callbackContext,
                    result.error.message,
                    ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString("")),
                )
            }

            is Result.Success -> {
                try {
                    // The body is decoded as UTF-8 from response.data rather than taken from the
                    // Success value.
                    val responseData = String(response.data, Charsets.UTF_8);
                    val responseObj = JSONObject(responseData);
                    QRCertPlugin.processResponse(authCallback.plugin, responseObj, serverRandom, authCallback.clientInfo, authCallback.authType, authCallback.callbackContext); // Process response
                } catch (err: JSONException) {
                    QRCertPlugin.showAlert(
                        authCallback.plugin,
                        authCallback.callbackContext,
                        err.message,
                        ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
                    );
                }
            }
        }
    }
}
