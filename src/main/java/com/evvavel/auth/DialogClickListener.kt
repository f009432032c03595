package com.evvavel.auth

import android.view.View

class DialogClickListener(private val dialog: ConfirmDialogFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        this.dialog.getConfirmListener()?.onViewClick(view)
        this.dialog.dismiss()
    }
}
