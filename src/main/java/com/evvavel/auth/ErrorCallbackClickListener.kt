/*
 * Click callback that sends the error message to the Cordova callback, when one is present, and
 * then dismisses the dialog helper.
 */
package com.evvavel.auth

import android.view.View
import org.apache.cordova.CallbackContext

class ErrorCallbackClickListener(
    val callbackContext: CallbackContext?,
    val errorMessage: String?,
    val dialog: AlertDialogHelper
) : ViewClickCallback {

    override fun onViewClick(view: View) {
        callbackContext?.error(errorMessage)
        dialog.dismissDialog()
    }
}
