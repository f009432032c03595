/*
 * Receives a certificate result from the SDK for a QR request, packs it with the captured request
 * values into one JSON object, and posts that through the plugin; on error it alerts instead.
 */
package com.evvavel.auth

import android.util.Log

import cn.com.lorvatix.sdk.hke.Callback
import cn.com.lorvatix.sdk.hke.HKEException

import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

import org.apache.cordova.CallbackContext
import org.json.JSONObject

/**
 * Every value besides the result is captured at construction, so the callback can rebuild the
 * request context when the SDK answers.
 */
class QRCertResultCallback (@JvmField val plugin: QRCertPlugin,
                            @JvmField val authId: String,
                            @JvmField val alias: String,
                            @JvmField val certValue: String,
                            @JvmField val transactionId: String,
                            @JvmField val session: QrCertRequest,
                            @JvmField val extras: JSONObject,
                            @JvmField val errorTag: String,
                            @JvmField val callbackContext: CallbackContext?) : Callback<String> {
    override fun onResult(result: String?) {
        val dataObj = JSONObject()
        dataObj.put(AuthStrings.decode(""), result)
        dataObj.put(RootCheckerRoutine.decryptString(""), this.authId)
        dataObj.put(AuthStrings.decode(""), this.alias)
        dataObj.put(RootCheckerRoutine.decryptString(""), this.certValue)
        dataObj.put(AuthStrings.decode(""), this.transactionId)
        // The QR code is read from the session object at result time, not copied at construction.
        dataObj.put(RootCheckerRoutine.decryptString(""), this.session.qrCode)
        // This entry pairs a fixed key with a fixed value rather than a request field.
        dataObj.put(AuthStrings.decode(""), RootCheckerRoutine.decryptString(""))

        // A null result throws at this non-null assertion, so postJson is reached only with a
        // result.
        Log.e(AuthStrings.decode(""), result!!)

        QRCertPlugin.postJson(this.plugin, dataObj, this.session, this.extras, this.errorTag, this.callbackContext)
    }

    override fun onError(error: HKEException?) {
        // error may be null, in which case a null message is passed to showAlert.
        this.plugin.showAlert(this.callbackContext, error?.message)
    }
}
