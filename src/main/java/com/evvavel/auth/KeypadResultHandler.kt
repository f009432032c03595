/*
 * Handles the secure keypad's completion callback by passing a successful result to the auth
 * fragment or by showing an alert.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipkeyboard.SipResult

class KeypadResultHandler : Function5<Boolean, SipResult?, Int?, Int?, Int?, Unit> {
    val keypadFragment: AuthFragment

    constructor(keypadFragment: AuthFragment) {
        this.keypadFragment = keypadFragment
    }

    override fun invoke(
        isSuccess: Boolean,
        result: SipResult?,
        errorCode: Int?,
        retryCount: Int?,
        maxRetryCount: Int?
    ) {
        // On success, hands the keypad result to performAuth together with the fragment's current
        // authAction.
        if (isSuccess) {
            this.keypadFragment.performAuth(this.keypadFragment.authAction, result)
        } else if ((retryCount == null) || (retryCount != 0)) {
            // On failure, alerts only when retryCount is null or non-zero, so retryCount 0 ends
            // silently while retryCount 2 shows the alert.
            this.keypadFragment.mainActivity.showAlert(
                ServiceLocator.instance.getLocalizedString(StringDecoder.decode(""))
            )
        }

    }
}
