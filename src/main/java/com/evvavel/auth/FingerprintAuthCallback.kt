/*
 * Turns fingerprint authentication events into calls on the helper's listener: onAuth on success,
 * and onFail for errors, rejected prints and most help events. A success is reported after the
 * result's cipher runs doFinal. A padding or block-size exception from that call turns it into a
 * failure.
 */
package com.evvavel.auth

import android.hardware.fingerprint.FingerprintManager

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

import syvitec.selvolio.utility.Log

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

class FingerprintAuthCallback(private val callback: FingerprintAuthHelper) :
    FingerprintManagerCompat.AuthenticationCallback() {

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        // Lockout reports a fixed message instead of the error text the system supplied.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            callback.listener.onFail(RootCheckerRoutine.decryptString(""))
        } else {
            callback.listener.onFail(errString?.toString())
        }
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        try {
            // If doFinal throws, control jumps to the catch blocks before onAuth runs.
            result?.cryptoObject?.cipher?.doFinal(RootCheckerRoutine.decryptString("").toByteArray(Charsets.UTF_8))
            callback.listener.onAuth(RootCheckerRoutine.decryptString(""))
        } catch (e: BadPaddingException) {
            callback.listener.onFail(RootCheckerRoutine.decryptString(""))
        } catch (e: IllegalBlockSizeException) {
            callback.listener.onFail(RootCheckerRoutine.decryptString(""))
        }
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        Log.d(callback.className, RootCheckerRoutine.decryptString("") + helpMsgId + RootCheckerRoutine.decryptString("") + helpString)
        // Help codes 1021 and 1022 are only logged; any other help code also ends in onFail.
        if (helpMsgId !in 1021..1022) {
            callback.listener.onFail(RootCheckerRoutine.decryptString(""))
        }
    }

    override fun onAuthenticationFailed() {
        callback.listener.onFail(RootCheckerRoutine.decryptString(""))
    }
}
