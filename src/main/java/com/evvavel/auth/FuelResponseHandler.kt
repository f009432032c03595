package com.evvavel.auth

import cn.com.lorvatix.sdk.hke.HKEException
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin

/**
 * Lambda-compatible function object to handle HTTP request responses using Fuel.
 *
 * This class implements the (Request, Response, Result) -> Unit lambda interface.
 */
class FuelResponseHandler(private val certAuthCallback: CertAuthCallback, private val hkeException: HKEException?) :
    (Request, Response, Result<ByteArray, FuelError>) -> Unit {
    /**
     * Invokes the HTTP response handler with the provided request, response, and result.
     * Delegates to [handleResponse] to handle success or failure logic.
     */
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>): Unit =
        handleResponse(request, response, result)

    /**
     * Processes the result of the HTTP call.
     *
     * @param request The executed request.
     * @param response The HTTP response received.
     * @param result  Wrapper containing success or failure outcome (`ByteArray` or `FuelError`).
     *
     * On success: shows an alert with the HKEException message.
     * On failure: shows an alert with the error message and localized text.
     */
    fun handleResponse(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        when (result) {
            is Result.Failure -> {
                QRCertPlugin.showAlert(
                    certAuthCallback.plugin,
                    certAuthCallback.callbackContext,
                    result.error.message,
                    ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString(""))
                )
            }

            is Result.Success -> {
                QRCertPlugin.showAlert(
                    certAuthCallback.plugin,
                    certAuthCallback.callbackContext,
                    hkeException?.message
                )
            }
        }
    }
}
