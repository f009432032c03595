/*
 * A no-argument lambda that dismisses the owner's dialog, and does nothing when that dialog is
 * null.
 */
package com.evvavel.auth

class DismissDialogAction(private val owner: SelectLoginClickListener) : () -> Unit {

    override fun invoke() {
        owner.dialog.dialog?.dismiss()
    }
}
