package com.evvavel.auth

class DismissDialogAction(private val owner: ConfirmClickListener2) : () -> Unit {

    override fun invoke() {
        owner.dialog.dialog?.dismiss()
    }
}
