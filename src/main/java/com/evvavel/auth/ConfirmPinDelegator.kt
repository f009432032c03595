/*
 * Handles the confirm step of a secure-keyboard PIN entry. If the confirm field matches the first
 * entry, the encrypted input is reported through host.onResult and the host is dismissed. On a
 * mismatch, the confirm field is cleared, a coloured retry message is shown and the keyboard
 * reopens, until host.pinLength reaches maxAttempts - 1. At that point failure code 2 is reported
 * and the host is dismissed. Keyboard-show events set the host's bottom margin to the keyboard
 * height.
 */
package com.evvavel.auth

import android.graphics.Color
import android.widget.TextView
import com.lorvatix.mobile.sipedit.SipEditText
import com.lorvatix.mobile.sipedit.SipEditTextDelegator
import com.lorvatix.mobile.sipkeyboard.SipResult
import com.lorvatix.mobile.log.CodeException
import com.selrilia.global.cn.bank.R

class ConfirmPinDelegator(
    private val host: BackKeyHost,
    private val maxAttempts: Int,
) : SipEditTextDelegator {

    override fun afterClickDown(sipEditText: SipEditText?) {
        // The two secure fields are compared through the keyboard library, so no plain text is
        // read in this class.
        if ((host.findCachedView(R.id.qrcert_cyberkeyboard_text_sip) as SipEditText)
                .inputEqualsWith(
                    host.findCachedView(R.id.qrcert_cyberkeyboard_text_sip_confirm) as SipEditText
                )
        ) {
            try {
                val getEncryptData: SipResult? = sipEditText?.getEncryptData()
                host.onResult.invoke(true, getEncryptData, null, null)
            } catch (e: CodeException) {
                e.printStackTrace()
                // Code 1 marks an encryption failure and carries the library's error code. The
                // success call passes neither value.
                host.onResult.invoke(false, null, 1, e.code)
            }
            BackKeyHost.dismiss(host)
            return
        }
        // For example, with maxAttempts 3, a counter of 0 or 1 is incremented and the user may
        // retry. At 2 the check fails and failure code 2 is reported with no error code.
        if (host.pinLength < maxAttempts - 1) {
            host.pinLength++
            (host.findCachedView(R.id.qrcert_cyberkeyboard_text_sip_confirm) as SipEditText).clear()
            (host.findCachedView(R.id.qrcert_cyberkeyboard_text_confirm) as TextView)
                .setTextColor(Color.parseColor(ErrorStrings.decode("")))
            (host.findCachedView(R.id.qrcert_cyberkeyboard_text_confirm) as TextView).text =
                String.format(
                    ServiceLocator.instance.getLocalizedString(ErrorStrings.decode("")),
                    "" + host.pinLength + "" + maxAttempts,
                )
            (host.findCachedView(R.id.qrcert_cyberkeyboard_text_confirm) as TextView).setVisibility(android.view.View.VISIBLE)
            (host.findCachedView(R.id.qrcert_cyberkeyboard_text_sip_confirm) as SipEditText)
                .showSecurityKeyBoard()
            return
        }
        host.onResult.invoke(false, null, 2, null)
        BackKeyHost.dismiss(host)
    }

    override fun beforeKeyboardShow(sipEditText: SipEditText?, height: Int) {
        BackKeyHost.setBottomMarginStatic(host, height)
    }

    override fun afterKeyboardHidden(sipEditText: SipEditText?, height: Int) {}

    override fun onTextChangeListener(start: Int, count: Int) {}
}
