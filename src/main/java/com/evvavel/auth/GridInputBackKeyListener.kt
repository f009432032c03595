/*
 * Catches the back key on the grid input: both the press and the release are consumed, and only
 * the release calls finishWithResult, so one press finishes only once.
 */
package com.evvavel.auth

import android.view.KeyEvent
import android.view.View

internal class GridInputBackKeyListener(
    private val owner: com.evvavel.auth.GridKeyboardFragment,
) : View.OnKeyListener {
    override fun onKey(
        view: View?,
        keyCode: Int,
        keyEvent: KeyEvent,
    ): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyEvent.action == KeyEvent.ACTION_UP) {
                owner.finishWithResult()
            }
            return true
        }
        return false
    }
}
