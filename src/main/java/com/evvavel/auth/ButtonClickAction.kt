/*
 * Click callback that runs the optional action first, then dismisses the given dialog.
 */
package com.evvavel.auth

import android.view.View

class ButtonClickAction(
    private val action: (() -> Unit)?,
    private val dialog: AlertDialogHelper
) : ViewClickCallback {

    override fun onViewClick(v: View) {
        action?.invoke()
        dialog.dismissDialog()
    }
}
