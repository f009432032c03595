/*
 * Calls showSecurityKeyBoard on the fragment's SipEditText, and is skipped when the view or the
 * field is missing.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipedit.SipEditText
import com.selrilia.global.cn.bank.R

class ShowSipKeyboardRunnable(private val owner: GridKeyboardFragment) : Runnable {

    override fun run() {
        owner.view?.findViewById<SipEditText?>(R.id.cyberkeyboard_text_sip)?.showSecurityKeyBoard()
    }
}
