/*
 * Receives the outcome of a signing call through the SDK's Callback. A signature is wrapped in a
 * JSON body with the QR code and posted with Fuel to the plugin's base URL plus a decoded path,
 * and the answer goes to CertRequestCallback. An error is sorted by its message into a result
 * dialog, a localized message or a new SIP keypad dialog with a level. The session, certData,
 * errorCode and extra are carried through unchanged for that keypad dialog.
 */
package com.evvavel.auth

import cn.com.lorvatix.sdk.hke.Callback
import cn.com.lorvatix.sdk.hke.HKEException
import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.json.JSONException
import org.json.JSONObject

class SignMessageCallback(
    val plugin: QRCertPlugin,
    val action: String?,
    private val session: QrCertRequest?,
    private val certData: String?,
    private val errorCode: String?,
    private val extra: String?
) : Callback<String> {
    override fun onResult(result: String?) {
        val resultObj = JSONObject()
        try {
            // Two extra fields are written only when action equals a decoded value.
            if (action == AlertDialogHelper.xorDecode("")) {
                resultObj.put(TracerDetector.decodeString(""), AlertDialogHelper.xorDecode(""))
                resultObj.put(TracerDetector.decodeString(""), action)
            }
            resultObj.put(AlertDialogHelper.xorDecode(""), TracerDetector.decodeString(""))
            resultObj.put(AlertDialogHelper.xorDecode(""), TracerDetector.decodeString(""))
            resultObj.put(AlertDialogHelper.xorDecode(""), "")
            resultObj.put(TracerDetector.decodeString(""), session?.qrCode)
            // The signature is added last; a null result removes the key, as org.json does for
            // null values.
            resultObj.put(AlertDialogHelper.xorDecode(""), result)

            ("${plugin.baseUrl}${TracerDetector.decodeString("")}").httpPost()
                .body(resultObj.toString())
                .response(CertRequestCallback(this, resultObj))
        } catch (e: JSONException) {
            // nothing is sent when the request body cannot be built
        }
    }

    override fun onError(exception: HKEException?) {
        val errorObj = JSONObject()
        try {
            // As in onResult, two fields depend on a decoded action match before the common fields
            // are written.
            if (action == TracerDetector.decodeString("")) {
                errorObj.put(AlertDialogHelper.xorDecode(""), TracerDetector.decodeString(""))
                errorObj.put(AlertDialogHelper.xorDecode(""), action)
            }
            errorObj.put(TracerDetector.decodeString(""), AlertDialogHelper.xorDecode(""))
            errorObj.put(TracerDetector.decodeString(""), action)
            errorObj.put(AlertDialogHelper.xorDecode(""), exception?.message)
            errorObj.put(TracerDetector.decodeString(""), session?.qrCode)

            // Branches are tried in order and the first match wins, so the two marker checks below
            // never both apply.
            when {
                // A message-less error goes straight to the result dialog with the JSON built
                // above.
                exception?.message == null -> QRCertPlugin.showResultDialog(plugin, plugin.callbackContext, errorObj)
                exception.message!!.contains(AlertDialogHelper.xorDecode("")) -> {
                    QRCertPlugin.showMessage(
                        plugin,
                        String.format(
                            ServiceLocator.instance
                                .getLocalizedString(TracerDetector.decodeString("")),
                            AlertDialogHelper.xorDecode("")
                        ), plugin.callbackContext
                    )
                }

                // This marker is tried only after the first one misses; the error then reopens the
                // keypad with the original request data.
                exception.message!!.contains(AlertDialogHelper.xorDecode("")) -> {
                    // the message decides the level passed to the dialog
                    val level = when {
                        // The first matching marker sets the level: a message holding markers for
                        // both 5 and 3 yields 5, and a message with none yields 0.
                        exception.message!!.contains(TracerDetector.decodeString("")) -> 5
                        exception.message!!.contains(AlertDialogHelper.xorDecode("")) -> 4
                        exception.message!!.contains(TracerDetector.decodeString("")) -> 3
                        exception.message!!.contains(AlertDialogHelper.xorDecode("")) -> 2
                        exception.message!!.contains(TracerDetector.decodeString("")) -> 1
                        else -> 0
                    }
                    QRCertPlugin.showSipDialog(
                        plugin,
                        session,
                        action,
                        certData,
                        errorCode,
                        extra,
                        level
                    )
                }

                else -> {
                    // Any other message also ends in the result dialog.
                    QRCertPlugin.showResultDialog(plugin, plugin.callbackContext, errorObj)
                }
            }
        } catch (e: JSONException) {
            // When building the error JSON fails, the fields already written remain; the decoded
            // action decides between a result dialog and two messages.
            if (action == AlertDialogHelper.xorDecode("")) {
                errorObj.put(TracerDetector.decodeString(""), AlertDialogHelper.xorDecode(""))
                errorObj.put(TracerDetector.decodeString(""), action)
                QRCertPlugin.showResultDialog(plugin, plugin.callbackContext, errorObj)
            } else {
                QRCertPlugin.showMessageWithData(
                    plugin,
                    AlertDialogHelper.xorDecode(""),
                    plugin.callbackContext
                )
                QRCertPlugin.showMessage(
                    plugin,
                    ServiceLocator.instance
                        .getLocalizedString(TracerDetector.decodeString("")),
                    plugin.callbackContext
                )
            }
        }
    }
}
