/*
 * Runnable showing the secure keyboard on the fragment's confirm field.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipedit.SipEditText
import com.selrilia.global.cn.bank.R

internal class ShowKeyboardRunnable(
    private val host: GridKeyboardFragment
): Runnable {
    override fun run() {
        // Does nothing if the fragment has no view yet.
        host.view?.findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm)
            ?.showSecurityKeyBoard()
    }
}
