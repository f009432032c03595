/*
 * Receives a secure-keypad result. On success it passes the encrypted input and random number to
 * QRCertPlugin.setPassword with a QrCertCallback that wraps this object. Otherwise it shows a
 * localized message through the plugin's callback context.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipkeyboard.SipResult
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import org.json.JSONObject

class QRCertSipResultLambda(
    val plugin: QRCertPlugin,
    val callback: QrCertRequest,
    val inputJson: JSONObject,
    val outputJson: JSONObject
) : Function4<Boolean, SipResult?, Int?, Int?, Unit> {
    override fun invoke(success: Boolean, sipResult: SipResult?, first: Int?, second: Int?) {
        if (success) {
            // A null sipResult passes null for both encrypted values.
            QRCertPlugin.setPassword(
                plugin,
                callback,
                sipResult?.getEncryptInput(),
                sipResult?.getEncryptRandomNum(),
                QrCertCallback(this)
            )
        } else {
            QRCertPlugin.showMessage(plugin, ServiceLocator.instance.getLocalizedString(SimpleAuthStrings.decode("")), plugin.callbackContext)
        }
    }
}
