/*
 * Click handler that reports success to a Cordova callback, then dismisses the dialog through the
 * given helper.
 */
package com.evvavel.auth

import android.view.View
import org.apache.cordova.CallbackContext
import org.json.JSONObject

internal class CordovaSuccessCallback(
    private val result: JSONObject?,
    private val callbackContext: CallbackContext?,
    private val doneListener: AlertDialogHelper
): ViewClickCallback {
    override fun onViewClick(view: View) {
        // A null result sends an argument-less success instead.
        if (result != null) {
            callbackContext?.success(result)
        } else {
            callbackContext?.success()
        }
        doneListener.dismissDialog()
    }
}
