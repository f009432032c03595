/*
 * Turns an optional lambda into a view click callback: a click runs the lambda if there is one,
 * then dismisses the helper's dialog.
 */
package com.evvavel.auth

import android.view.View

class ClickActionWrapper(
    private val action: (() -> Unit)?,
    private val dismisser: AlertDialogHelper,
) : ViewClickCallback {

    override fun onViewClick(view: View) {
        action?.invoke()
        dismisser.dismissDialog()
    }
}
