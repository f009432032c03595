/*
 * On a view click, reports the stored JSON result as an error to the Cordova callback, if one is
 * present, and then dismisses the dialog.
 */
package com.evvavel.auth

import android.view.View
import org.apache.cordova.CallbackContext
import org.json.JSONObject

class ErrorDismissListener(
    private val callbackContext: CallbackContext?,
    private val result: JSONObject,
    private val dialogHelper: AlertDialogHelper
) : ViewClickCallback {

    override fun onViewClick(view: View) {
        callbackContext?.error(result)
        dialogHelper.dismissDialog()
    }
}
