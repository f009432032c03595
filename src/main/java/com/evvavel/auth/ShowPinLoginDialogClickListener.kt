/*
 * Opens an AuthDialogFragment with the arguments false and true; the !! requires an attached
 * fragment.
 */
package com.evvavel.auth

import android.view.View

class ShowPinLoginDialogClickListener(
    private val fragment: AuthFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val dialogFragment = AuthDialogFragment(false, true)
        dialogFragment.show(fragment.activity?.supportFragmentManager!!, AuthStrings.decode(""))
    }
}
