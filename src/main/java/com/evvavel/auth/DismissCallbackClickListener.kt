/*
 * Passes the clicked view to the optional cancel listener, then dismisses the host dialog.
 */
package com.evvavel.auth

import android.view.View

class DismissCallbackClickListener(
    private val host: ConfirmDialogFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        host.cancelListener?.onViewClick(v)
        host.dismiss()
    }
}
