/*
 * Receives the HKE SDK's authentication result for a QR certificate request and picks the next
 * step. That step is a plugin message, the certificate dialog, or a JSON post to a path under
 * plugin.baseUrl, whose reply goes to one of three handlers. On success, pinState, authType,
 * flowType and the certificate list are checked in a fixed order, and the first match returns. On
 * error, the exception message and the QR code are posted instead. The constructor values are
 * public fields, so the handlers given this object can read them.
 */
package com.evvavel.auth

import cn.com.lorvatix.sdk.hke.Callback
import cn.com.lorvatix.sdk.hke.HKEException
import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo
import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.apache.cordova.CallbackContext
import org.json.JSONObject

class CertAuthCallback(
    @JvmField val plugin: QRCertPlugin,
    @JvmField val sessionId: String,
    @JvmField val clientInfo: QrCertRequest,
    @JvmField val authType: String,
    @JvmField val callbackContext: CallbackContext?,
    @JvmField val requestBody: JSONObject,
    @JvmField val pinParams: JSONObject,
    @JvmField val flowType: String
) : Callback<AuthenticateInfo> {
    // the names the follow-up reply (QrCertResponseHandler2) reads the first server answer and the nonce by
    val functionName: JSONObject get() = pinParams
    val options: String get() = flowType

    override fun onResult(info: AuthenticateInfo?) {
        // postParams is filled before any branching, but it is sent only on the final
        // serial-number path. Every earlier return discards it.
        val postParams = JSONObject()
        postParams.put(AuthStrings.decode(""), AlertDialogHelper.decode(""))
        postParams.put(AuthStrings.decode(""), AlertDialogHelper.decode(""))
        postParams.put(AuthStrings.decode(""), "")
        postParams.put(AlertDialogHelper.decode(""), sessionId)
        postParams.put(AuthStrings.decode(""), clientInfo.qrCode)

        val serverRandom = info?.pinServerRandom

        // If info is null, info?.pinState is null and this check fails, so the flow falls through
        // to the authType checks.
        if (info?.pinState == 3 && authType == AlertDialogHelper.decode("")) {
            val message = ServiceLocator.instance.getLocalizedString(AuthStrings.decode(""))
            plugin.showMessage(
                "${String.format(message, AlertDialogHelper.decode(""))}",
                callbackContext
            )
            return
        }

        if (authType == AlertDialogHelper.decode("")) {
            // An empty certificate list opens the certificate dialog unless pinState is 2. A null
            // list gives a null size, not 0, so the flow goes on to post.
            if (info != null && info.certificates?.size == 0 && info.pinState != 2) {
                plugin.showCertDialog(clientInfo, requestBody, serverRandom, pinParams)
                return
            }
            // getString throws a JSONException if any key is missing from pinParams, which ends
            // onResult before any request is sent.
            val authData = JSONObject().apply {
                put(AuthStrings.decode(""), pinParams.getString(AlertDialogHelper.decode("")))
                put(AuthStrings.decode(""), pinParams.getString(AlertDialogHelper.decode("")))
                put(AuthStrings.decode(""), pinParams.getString(AlertDialogHelper.decode("")))
                put(AuthStrings.decode(""), pinParams.getString(AlertDialogHelper.decode("")))
            }
            val url = "${plugin.baseUrl}${AuthStrings.decode("")}"
            // The reply goes to QrCertResponseHandler4, together with this callback and the PIN
            // server random.
            url.httpPost().body(authData.toString()).responseString(QrCertResponseHandler4(this, serverRandom))
            return
        }

        // The flow stops here only when both authType and flowType differ from their expected
        // values. A match on either one lets it continue.
        if (authType != AuthStrings.decode("") && flowType != AlertDialogHelper.decode("")) {
            val message = ServiceLocator.instance.getLocalizedString(AuthStrings.decode(""))
            plugin.showMessage(message, callbackContext)
            return
        }

        // A null certificate list does not equal 0, so only an empty list is stopped here.
        if (info?.certificates?.size == 0) {
            val message = ServiceLocator.instance.getLocalizedString(AuthStrings.decode(""))
            plugin.showMessage(message, callbackContext)
            return
        }

        // Only the first certificate's serial number is sent.
        postParams.put(AlertDialogHelper.decode(""), info?.certificates?.get(0)?.serialNumber)

        val url = "${plugin.baseUrl}${AuthStrings.decode("")}"
        url.httpPost().body(postParams.toString())
            .responseString(SerialAuthResponseHandler(this, postParams, serverRandom))
    }

    /**
     * The SDK error is reported to the server with its message and the QR code.
     * FuelResponseHandler receives this callback and the exception.
     */
    override fun onError(exception: HKEException?) {
        val errorParams = JSONObject()
        errorParams.put(AuthStrings.decode(""), AlertDialogHelper.decode(""))
        errorParams.put(AuthStrings.decode(""), AlertDialogHelper.decode(""))
        errorParams.put(AuthStrings.decode(""), exception?.message)
        errorParams.put(AlertDialogHelper.decode(""), clientInfo.qrCode)

        val url = "${plugin.baseUrl}${AuthStrings.decode("")}"
        url.httpPost().body(errorParams.toString())
            .response(FuelResponseHandler(this, exception))
    }
}
