/*
 * Receives a certificate from the SDK callback, formats its validity dates, encodes its content,
 * and builds a JSON body that merges three fields of the incoming request with the certificate
 * fields, the QR code, the device id and the cert code. The body is posted to the plugin's base
 * URL plus a decoded path, and the reply goes to CertResponseCallback, which is given this
 * callback. An SDK error only shows a localized message through the plugin.
 */
package com.evvavel.auth

import cn.com.lorvatix.sdk.hke.Callback
import cn.com.lorvatix.sdk.hke.HKEException
import cn.com.lorvatix.sdk.hke.data.CFCACertificate
import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

// Collects the certificate details and posts them to the plugin's server.
class CertResultCallback(val plugin: QRCertPlugin,
                         val requestJson: JSONObject,
                         val info: QrCertRequest) : Callback<CFCACertificate> {

    /**
     * The certificate must be non-null: a null one makes the !! throw NullPointerException, and
     * the reads after it rely on that check having passed.
     */
    override fun onResult(cfcaCertificate: CFCACertificate?) {
        // One formatter is used for both dates, so start and end share the same pattern, default
        // locale and time zone.
        val df: DateFormat = SimpleDateFormat(AuthStrings.decode(""))
        val validityStart: String = df.format(cfcaCertificate?.notBefore!!)
        val validityEnd: String = df.format(cfcaCertificate.notAfter)
        val serialNumber: String = cfcaCertificate.serialNumber
        val issuerDN: String = cfcaCertificate.issuerDN
        val subject: String = cfcaCertificate.subjectCN
        val subjectCertDN: String = cfcaCertificate.subjectDN

        var cert = ""
        // If the encoding is unsupported, the exception is swallowed and cert keeps its initial
        // value in the posted body.
        try {
            // The raw bytes are read as UTF-8 text and then URL-encoded; the base64 form is sent
            // separately as its own field.
            cert = URLEncoder.encode(String(cfcaCertificate.content, Charsets.UTF_8), AuthStrings.decode(""))
        } catch (ignored: UnsupportedEncodingException) {
        }
        val certBase64: String = cfcaCertificate.contentBase64

        val postParams = JSONObject()
        // getString throws JSONException when a key is missing, which stops the remaining puts,
        // and the partly filled body is still posted below.
        try {
            postParams.put(AuthStrings.decode(""), requestJson.getString(RootCheckerRoutine.decode("")))
            postParams.put(AuthStrings.decode(""), requestJson.getString(RootCheckerRoutine.decode("")))
            postParams.put(AuthStrings.decode(""), requestJson.getString(RootCheckerRoutine.decode("")))
            postParams.put(AuthStrings.decode(""), validityStart)
            postParams.put(RootCheckerRoutine.decode(""), validityEnd)
            postParams.put(AuthStrings.decode(""), serialNumber)
            postParams.put(RootCheckerRoutine.decode(""), issuerDN)
            postParams.put(AuthStrings.decode(""), subject)
            postParams.put(RootCheckerRoutine.decode(""), subjectCertDN)
            postParams.put(AuthStrings.decode(""), cert)
            postParams.put(RootCheckerRoutine.decode(""), certBase64)
            postParams.put(AuthStrings.decode(""), info.qrCode)
            // The device id is looked up with the Cordova activity as its context.
            postParams.put(RootCheckerRoutine.decode(""), SessionStore.deviceIdStore.getDeviceId(plugin.cordova.activity))
            postParams.put(AuthStrings.decode(""), info.certCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        (plugin.baseUrl + RootCheckerRoutine.decode("")).httpPost().body(postParams.toString()).response(CertResponseCallback(this))
    }

    override fun onError(e: HKEException?) {
        // The exception is not inspected: the user sees one localized message, shown with the
        // plugin's callbackContext.
        QRCertPlugin.showMessage(plugin, ServiceLocator.instance.getLocalizedString(RootCheckerRoutine.decode("")), plugin.callbackContext)
    }
}
