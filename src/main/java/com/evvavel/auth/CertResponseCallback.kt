/*
 * Fuel response handler that turns a certificate server reply into a user message through the
 * plugin held by CertResultCallback. On failure it shows a localized message. On success it parses
 * the body as JSON and reads one string field as a result code. It then either shows a message
 * together with the whole JSON or shows a plain message.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.json.JSONObject

class CertResponseCallback(val pluginHolder: CertResultCallback) :
    Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {
        when (result) {
            is Result.Failure -> {
                val message: String =
                    ServiceLocator.instance.getLocalizedString(StringDecoder.decode(""))
                QRCertPlugin.showMessage(pluginHolder.plugin, message, pluginHolder.plugin.callbackContext)
            }

            is Result.Success -> {
                val data = response.data
                val dataString = String(data)
                // String(data) decodes the bytes as UTF-8; JSONObject and getString throw
                // JSONException if the body is not a JSON object or lacks the field.
                val json = JSONObject(dataString)
                val resultCode = json.getString(StringDecoder.decode(""))

                // Only a result code equal to this decoded constant passes the parsed JSON along
                // with the message.
                if (resultCode == StringDecoder.decode("")) {
                    val message: String =
                        ServiceLocator.instance.getLocalizedString(StringDecoder.decode(""))
                    QRCertPlugin.showMessageWithData(
                        pluginHolder.plugin,
                        message,
                        pluginHolder.plugin.callbackContext,
                        json
                    )
                } else {
                    val message: String =
                        ServiceLocator.instance.getLocalizedString(StringDecoder.decode(""))
                    QRCertPlugin.showMessage(pluginHolder.plugin, message, pluginHolder.plugin.callbackContext)
                }
            }
        }
    }
}
