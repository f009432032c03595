/*
 * Handles the registration reply as a Fuel response callback. Failures and unparsable bodies show
 * an alert with a localized title, while a JSON body goes to the plugin's requestServerRandom with
 * the callback target and action.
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

class RegisterResponseHandler(private val plugin: QRCertPlugin,
                              private val callbackTarget: QrCertRequest) : (Request, Response, Result<String, FuelError>) -> Unit {

    /**
     * Fuel calls this as the response handler; it only delegates to handleResult.
     */
    override operator fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        this.handleResult(request, response, result)
    }

    fun handleResult(request: Request, response: Response, result: Result<String, FuelError>) {
        val action = xorDecode("")
        val title = decodeText("")
        if (result is Result.Failure) {
            this.plugin.showAlert(this.plugin.callbackContext, result.error.message, ServiceLocator.instance.getLocalizedString(title))
            return
        }
        if (result is Result.Success) {
            try {
                // Reads the raw response bytes as UTF-8 instead of the Result's string value.
                val jsonData = JSONObject(String(response.data, Charsets.UTF_8))
                this.plugin.requestServerRandom(jsonData, this.callbackTarget, action, this.plugin.callbackContext)
            } catch (ex: JSONException) {
                this.plugin.showAlert(this.plugin.callbackContext, ex.message, ServiceLocator.instance.getLocalizedString(title))
            }
        }
    }
}
