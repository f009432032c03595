/*
 * Forwards any click on the attached view to the fragment's finishWithResult.
 */
package com.evvavel.auth

import android.view.View

class ButtonClickListener(private val fragment: GridKeyboardFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.finishWithResult()
    }
}
