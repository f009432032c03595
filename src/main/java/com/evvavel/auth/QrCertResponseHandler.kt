/*
 * Handles the server reply to a QR certificate request. A transport failure, or a body that is not
 * a JSON object, shows an alert through QRCertPlugin. A parsed body goes, with the original
 * request target, to QRCertPlugin.requestServerRandom for the next step. The class is a plain
 * function type, so it can be passed straight to a Fuel response call.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import org.apache.cordova.CallbackContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Constructor parameters are kept as private properties for use in invoke; callbackContext may be
 * null and is passed on unchanged to every plugin call.
 */
internal class QrCertResponseHandler(plugin : QRCertPlugin, callbackContext: CallbackContext?, target : QrCertRequest) : (Request, Response, Result<String, FuelError>) -> Unit{
    private val plugin = plugin
    private val callbackContext = callbackContext
    private val target = target

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {

        when(result){
            is Result.Failure -> {
                QRCertPlugin.showAlert(
                    plugin,
                    callbackContext,
                    result.error.message,
                    ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString(""))
                )
            }
            is Result.Success-> {

                try {
                    // The body is read from response.data and decoded as UTF-8, not taken from the
                    // result's string value; a parse failure falls to the alert below.
                    val data = response.data
                    val jsonresponse = String(data, Charsets.UTF_8)
                    val jsonObject = JSONObject(jsonresponse)
                    QRCertPlugin.requestServerRandom(
                        plugin,
                        jsonObject,
                        target,
                        RootCheckerRoutine.decryptString(""),
                        callbackContext
                    )
                } catch (ex: JSONException) {
                    QRCertPlugin.showAlert(
                        plugin,
                        callbackContext,
                        ex.message,
                        ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString(""))
                    )
                }
            }
        }
    }

}
