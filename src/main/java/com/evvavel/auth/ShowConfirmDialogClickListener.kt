/*
 * Opens a new ConfirmDialogFragment on the activity's fragment manager; the !! requires an
 * attached fragment.
 */
package com.evvavel.auth

import android.view.View

class ShowConfirmDialogClickListener(private val fragment: AuthFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val dialog = ConfirmDialogFragment()
        dialog.show(fragment.activity!!.supportFragmentManager, TracerDetector.decodeString(""))
    }
}
