/*
 * Gives focus to the fragment's SipEditText, and is skipped quietly when the view or the field is
 * not there.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipedit.SipEditText
import com.selrilia.global.cn.bank.R

class RequestFocusSipRunnable(private val owner: CyberKeyboardFragment) : Runnable {

    override fun run() {
        owner.view?.findViewById<SipEditText?>(R.id.qrcert_cyberkeyboard_text_sip)?.requestFocus()
    }
}
