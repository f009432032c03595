package com.evvavel.auth

class DismissDialogAction(private val owner: ConfirmClickListener2) : () -> Unit? {

    override fun invoke(): Unit? {
        return owner.dialog.dialog?.dismiss()
    }
}
