/*
 * Opens an AuthDialogFragment set to start login, not manage mode, when the view is clicked.
 */
package com.evvavel.auth

import android.view.View

class ConfirmDialogListener(@JvmField val fragment: AuthFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        // If the fragment has no activity, this throws NullPointerException instead of doing
        // nothing.
        fragment.activity?.supportFragmentManager?.let { supportFragmentManager ->
            AuthDialogFragment(manageMode = false, startLogin = true).show(supportFragmentManager, KeyDecoder.decode(""))
        } ?: throw NullPointerException()
    }
}
