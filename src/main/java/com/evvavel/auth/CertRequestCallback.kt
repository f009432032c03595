/*
 * Fuel response handler that reports a request's outcome through the owning SignMessageCallback's
 * plugin and callback context. A failure shows an alert carrying the error message. A success
 * either replies with the payload given at construction or shows a localized message with that
 * payload, depending on the owner's action. The response bytes are never read; only the
 * constructor payload is passed on.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import org.json.JSONObject

class CertRequestCallback(val owner: SignMessageCallback, val payload: JSONObject) :
    Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {
    override fun invoke(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {

        when (result) {
            is Result.Failure -> {
                val ex = result.error
                QRCertPlugin.showAlert(
                    owner.plugin,
                    owner.plugin.callbackContext,
                    ex.message,
                    ServiceLocator.instance.getLocalizedString(RootCheckerRoutine.decode(""))
                )
            }

            is Result.Success -> {
                // Only the action equal to this decoded constant gets a plain success reply; every
                // other action shows a message instead.
                if (owner.action == AuthConstants.decode("")) {
                    QRCertPlugin.replySuccess(owner.plugin, owner.plugin.callbackContext, payload)
                } else {
                    val message: String = ServiceLocator.instance.getLocalizedString(RootCheckerRoutine.decode(""))
                    QRCertPlugin.showMessageWithData(
                        owner.plugin,
                        message,
                        owner.plugin.callbackContext,
                        payload
                    )
                }
            }
        }
    }
}
