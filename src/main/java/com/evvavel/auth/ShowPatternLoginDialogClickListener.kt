/*
 * Opens an AuthDialogFragment with manageMode false and startLogin true; the !! requires an
 * attached fragment.
 */
package com.evvavel.auth

import android.view.View

class ShowPatternLoginDialogClickListener(private val fragment: AuthFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val dialog = AuthDialogFragment(
            manageMode = false,
            startLogin = true,
        )
        dialog.show(
            fragment.activity?.supportFragmentManager!!,
            AlertDialogHelper.xorDecode(""),
        )
    }
}
