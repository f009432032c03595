/*
 * Key listener that cancels the CyberKeyboardFragment when Back is released.
 */
package com.evvavel.auth

import android.view.KeyEvent
import android.view.View

class BackKeyListener2(private val screen: CyberKeyboardFragment) : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (event?.action == KeyEvent.ACTION_UP) {
                    screen.cancel()
                }
                // Back is consumed on both down and up events, so cancel runs once per press.
                true
            }
            else -> false
        }
    }
}
