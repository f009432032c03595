/*
 * On click, opens the main page first, then dismisses the dialog fragment.
 */
package com.evvavel.auth

import android.view.View

class DismissClickListener(private val dialog: AuthDialogFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.mainActivity.openMainPage()
        dialog.dismiss()
    }
}
