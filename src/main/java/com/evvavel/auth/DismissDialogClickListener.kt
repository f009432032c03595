/*
 * Click listener that dismisses the fragment's dialog, and does nothing when no dialog exists.
 */
package com.evvavel.auth

import android.view.View

class DismissDialogClickListener(
    private val fragment: ConfirmDialogFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.dialog?.dismiss()
    }
}
