/*
 * Secure-keyboard callbacks for a BackKeyHost. A key press either moves input to the confirm field
 * or reports the encrypted result and closes the host. Showing the keyboard passes its height to
 * the host's bottom margin.
 */
package com.evvavel.auth

import android.view.View
import android.widget.TextView
import com.lorvatix.mobile.sipedit.SipEditText
import com.lorvatix.mobile.sipedit.SipEditTextDelegator
import com.lorvatix.mobile.log.CodeException
import com.selrilia.global.cn.bank.R

/**
 * SIP (Cyber) keyboard delegate.
 * In confirm mode, finishing the first entry switches to the confirmation field;
 * otherwise the encrypted input is handed to the owner's result callback.
 */
class SipKeyboardDelegate (
    val owner: BackKeyHost,
    val confirmMode: Boolean
) : SipEditTextDelegator {

    override fun afterClickDown(editText: SipEditText?) {
        // The flag is fixed at construction, so a given instance always takes the same branch.
        if (confirmMode) {
            (owner.findCachedViewById(R.id.qrcert_cyberkeyboard_text_sip) as SipEditText)
                .visibility = View.GONE
            (owner.findCachedViewById(R.id.qrcert_cyberkeyboard_text_sip_confirm) as SipEditText)
                .visibility = View.VISIBLE
            (owner.findCachedViewById(R.id.qrcert_cyberkeyboard_text_sip_confirm) as SipEditText)
                .requestFocus()
            (owner.findCachedViewById(R.id.qrcert_cyberkeyboard_text_message) as TextView)
                .text = owner.config.confirmPrompt()
        } else {
            try {
                val sipResult = editText?.encryptData
                // On success the encrypted data is reported with both error slots null. The data
                // itself is null when no edit text is passed.
                owner.resultCallback(true, sipResult, null, null)
            } catch (e: CodeException) {
                e.printStackTrace()
                // A failure while reading reports false, no data, the fixed value 1, and the
                // exception's own code.
                owner.resultCallback(false, null, 1, e.code)
            }
            // Dismissal runs after either outcome, so the host receives its result before it
            // closes.
            owner.dismiss()
        }
    }

    override fun onTextChangeListener(start: Int, count: Int) {}

    override fun beforeKeyboardShow(editText: SipEditText?, height: Int) {
        // Runs before the keyboard appears, so the host's layout is adjusted to the reported
        // keyboard height first.
        BackKeyHost.setBottomMarginStatic(owner, height)
    }

    override fun afterKeyboardHidden(editText: SipEditText?, height: Int) {}
}
