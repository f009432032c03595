/*
 * Handles a Fuel HTTP reply for the keypad flow. The progress dialog closes first. On success, the
 * response body goes into a KeypadConfig with the title, enabled flag, message and token. The
 * fragment then shows that config in a dialog with the caller's callback. On failure, an alert
 * appears on the main activity.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.lorvatix.mobile.sipkeyboard.SipResult

class AuthResponseHandler(
    private val fragment: AuthFragment,
    private val title: String,
    private val enabled: Boolean,
    private val message: String,
    private val token: String,
    private val callback: (Boolean, SipResult?, Int?, Int?, Int?) -> Unit
) : Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        handleResponse(request, response, result)
    }

    private fun handleResponse(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {
        // Dismissed before branching, so the spinner closes on both success and failure.
        fragment.mainActivity.dismissProgressDialog()

        when (result) {
            is Result.Success -> {
                // Kotlin's String(ByteArray) decodes the raw response bytes as UTF-8, and the
                // keypad config receives that text as one of its arguments.
                val responseJson = String(response.data)
                val config = KeypadConfig(
                    "",
                    title,
                    true,
                    0,
                    0,
                    0,
                    6,
                    responseJson,
                    0,
                    enabled,
                    message,
                    5,
                    6,
                    6,
                    token,
                    AlertDialogHelper.xorDecode(""),
                    TracerDetector.decodeString("")
                )
                // The callback is handed on unchanged; this handler never invokes it itself.
                fragment.showDialog(config, callback)
                return
            }
            is Result.Failure -> fragment.mainActivity.showAlert(
                AlertDialogHelper.xorDecode("")
            )
        }
    }
}
