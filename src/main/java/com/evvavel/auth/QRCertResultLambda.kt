/*
 * Handles the keypad's result: on success it shows a progress dialog and hands the encrypted
 * input, random number and stored request fields to QRCertPlugin.signMessage.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipkeyboard.SipResult
import com.selrilia.global.cn.bank.plugin.QRCertPlugin

class QRCertResultLambda(val plugin: QRCertPlugin, val pluginCallback: QrCertRequest?, val requestID: String?, val scheme: String?, val operation: String?, val authID: String?) : (Boolean, SipResult?, Int?, Int?) -> Unit {
    override operator fun invoke(result: Boolean, password: SipResult?, length: Int?, cipherAttributes: Int?) {
        // A false result is ignored, so there is no dialog and no signing.
        if (result) {
            plugin.activity.showProgressDialog()

            // Null encrypted data throws after the dialog is already shown.
            val input = password?.encryptInput ?: throw NullPointerException()
            val randomNum = password?.encryptRandomNum ?: throw NullPointerException()

            QRCertPlugin.signMessage(plugin, pluginCallback, requestID, scheme, operation, input, randomNum, authID)
        }
    }
}

/** The retry keypad's result (showSipDialog): the same signing as the first try. */
typealias QRCertRetryResultLambda = QRCertResultLambda
