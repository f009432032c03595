/*
 * Handles a dialog click by reporting errorMessage to the Cordova callback when one exists, then
 * dismissing the dialog through host.
 */
package com.evvavel.auth

import android.view.View
import org.apache.cordova.CallbackContext

class ErrorDismissListener2(
    private val callbackContext: CallbackContext?,
    private val errorMessage: String,
    private val host: AlertDialogHelper
) : ViewClickCallback {
    override fun onViewClick(view: View) {
        callbackContext?.let {
            it.error(errorMessage)
        }
        host.dismissDialog()
    }
}
