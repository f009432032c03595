/*
 * Dismisses the host fragment's dialog if one exists.
 */
package com.evvavel.auth

import android.view.View

class DialogDismissClickListener(
    private val host: ConfirmDialogFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        host.dialog?.dismiss()
    }
}
