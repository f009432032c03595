/*
 * Consumes the back key on both its down and up events so nothing else handles it, and asks the
 * keypad fragment to finish only on the up event, once per press; every other key is left to the
 * view.
 */
package com.evvavel.auth

import android.view.KeyEvent
import android.view.View

class TextInputBackKeyListener : View.OnKeyListener {

    constructor(keypadDialog: GridKeyboardFragment) {
        this.keypadDialog = keypadDialog
    }

    val keypadDialog: GridKeyboardFragment

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event?.action == KeyEvent.ACTION_UP) {
                keypadDialog.finishWithResult()
            }
            return true
        }

        return false

    }
}
