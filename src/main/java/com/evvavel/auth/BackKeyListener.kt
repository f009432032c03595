/*
 * Consumes every Back key event on the keyboard view and calls cancelInput only on ACTION_UP, so
 * one press cancels once; other keys return false and pass through.
 */
package com.evvavel.auth

import android.view.KeyEvent
import android.view.View

class BackKeyListener(
    private val host: CyberKeyboardFragment
) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Handle back button press by invoking cancel logic
            if (event.action == KeyEvent.ACTION_UP) {
                CyberKeyboardFragment.cancelInput(host)
            }
            true
        } else {
            false
        }
    }
}
