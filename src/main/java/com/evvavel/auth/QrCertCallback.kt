/*
 * Continues a QR certificate flow after secure input: on success, shows progress and downloads the
 * certificate with the host's callback and JSON; on failure, shows a localized alert through the
 * plugin's callback context.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.plugin.QRCertPlugin

class QrCertCallback(
    private val host: QRCertSipResultLambda
) : Function1<Boolean, Unit> {
    override fun invoke(isSipSuccess: Boolean) {
        if (isSipSuccess) {
            host.plugin.activity.showProgressDialog()
            QRCertPlugin.downloadCertificate(host.plugin, host.callback, host.inputJson, host.outputJson)
        } else {
            val alertMessage = ServiceLocator.instance.getLocalizedString(AuthConstants.decodeString(""))
            QRCertPlugin.showMessage(host.plugin, alertMessage, host.plugin.callbackContext)
        }
    }
}
