/*
 * On a view click, runs the optional callback if there is one, then dismisses the helper's dialog.
 */
package com.evvavel.auth

import android.view.View

class CallbackClickListener(
    private val callback: (() -> Unit)?,
    private val listener: AlertDialogHelper
) : ViewClickCallback {
    override fun onViewClick(view: View) {
        callback?.invoke()
        listener.dismissDialog()
    }
}
