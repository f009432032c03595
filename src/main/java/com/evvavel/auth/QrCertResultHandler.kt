/*
 * Takes a keyboard input result and, on success, signs the QR certificate message through the
 * plugin using the captured session, transaction, alias and signature values. The four invoke
 * arguments map to flag, result, error code and stage, and only the first two are read.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipkeyboard.SipResult
import com.selrilia.global.cn.bank.plugin.QRCertPlugin

internal class QrCertResultHandler(
    private val plugin: QRCertPlugin,
    private val certHandle: QrCertRequest,
    private val sessionId: String,
    private val transactionId: String,
    private val certAlias: String,
    private val signature: String
) : Function4<Boolean, SipResult?, Int?, Int?, Unit> {

    override fun invoke(p1: Boolean, p2: SipResult?, p3: Int?, p4: Int?) {
        onResult(
            flag = p1,
            sipResult = p2,
            errorCode = p3,
            stage = p4
        )
    }

    fun onResult(
        flag: Boolean,
        sipResult: SipResult?,
        errorCode: Int?,
        stage: Int?
    ) {
        if (flag) {
            plugin.activity.showProgressDialog()
            // A true flag requires a non-null result with both encrypted fields; any null throws
            // after the progress dialog is already showing.
            val encryptInput = sipResult?.encryptInput!!
            val encryptRandom = sipResult.encryptRandomNum!!
            plugin.signMessage(
                certHandle = certHandle,
                sessionId = sessionId,
                transactionId = transactionId,
                certAlias = certAlias,
                encryptInput = encryptInput,
                encryptRandomNum = encryptRandom,
                hashedSignature = signature
            )
        }
    }
}
