/*
 * Forwards a click to the dialog's confirmListener, if any, then always dismisses the dialog.
 */
package com.evvavel.auth

import android.view.View

class DialogClickListener(private val dialog: ConfirmDialogFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        this.dialog.confirmListener?.onViewClick(view)
        this.dialog.dismiss()
    }
}
