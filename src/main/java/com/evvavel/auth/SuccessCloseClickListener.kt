/*
 * Sends success with no payload to the optional Cordova callback, then dismisses without throwing
 * if state was already saved.
 */
package com.evvavel.auth

import android.view.View

class SuccessCloseClickListener(
    private val host: AuthDialogFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        host.callbackContext?.success()
        host.dismissAllowingStateLoss()
    }
}
