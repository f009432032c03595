/*
 * Serves as a Fuel response callback. A transport failure shows an alert with the error message. A
 * successful response is parsed as JSON and passed to QRCertPlugin.requestServerRandom along with
 * the stored result callback. A body that does not parse also ends in an alert.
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

/**
 * Response callback for a plugin server call.
 *
 * Parses the JSON body and hands it back to the plugin; transport failures and
 * unparsable bodies show an alert.
 */
class CertResponseHandler(
    private val plugin: QRCertPlugin,
    private val callbackContext: CallbackContext?,
    private val resultCallback: QrCertRequest,
) : (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Failure -> {
                QRCertPlugin.showAlert(
                    plugin,
                    callbackContext,
                    result.error.message,
                    ServiceLocator.instance.getLocalizedString(ErrorStrings.decode("")),
                )
            }
            is Result.Success -> try {
                // The object is built from the raw response.data bytes, decoded as UTF-8, not from
                // the result string. An empty or non-object body throws JSONException here.
                val jsonObject = JSONObject(String(response.data, Charsets.UTF_8))
                QRCertPlugin.requestServerRandom(
                    plugin, jsonObject, resultCallback, ErrorStrings.decode(""), callbackContext)
            } catch (e: JSONException) {
                // The requestServerRandom call sits in the same try, so a JSONException thrown
                // there is also caught and alerted. Other exceptions propagate to the caller.
                val message: String? = e.message
                QRCertPlugin.showAlert(
                    plugin,
                    callbackContext,
                    message,
                    ServiceLocator.instance.getLocalizedString(ErrorStrings.decode("")),
                )
            }
        }
    }
}
