/*
 * Handles the secure keyboard's confirm step for GridKeyboardFragment: after a click-down event it
 * compares the confirm field with the first field and reports through the fragment's
 * resultCallback. A mismatch either retries with a cleared field and an updated counter label or,
 * once attempts run out, reports failure and dismisses the fragment.
 */
package com.evvavel.auth

import android.graphics.Color
import android.widget.TextView
import com.lorvatix.mobile.log.CodeException
import com.lorvatix.mobile.sipedit.SipEditText
import com.lorvatix.mobile.sipedit.SipEditTextDelegator
import com.selrilia.global.cn.bank.R

internal class SipInputDelegate(
    private val host: GridKeyboardFragment,
    private val maxAttempts: Int,
    private val labelFormat: String
) : SipEditTextDelegator {

    override fun afterClickDown(result: SipEditText?) {
        val sipInput = host.requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip)
        val matches = sipInput.inputEqualsWith(
            host.requireView().findViewById(R.id.cyberkeyboard_text_sip_confirm)
        )

        // On a match, success sends the encrypted data and length; a CodeException instead reports
        // code 1 with the exception's code, and the fragment closes either way.
        if (matches) {
            try {
                host.resultCallback.invoke(true, result?.encryptData, result?.length(), null, null)
            } catch (e: CodeException) {
                e.printStackTrace()
                host.resultCallback.invoke(false, null, result?.length(), 1, e.code)
            }
            host.dismissFragmentFor(host)
            return
        }

        // 检查重试次数是否达到最大值
        if (host.inputMode >= maxAttempts - 1) {
            host.resultCallback.invoke(false, null, result?.length(), 2, null)
            host.dismissFragmentFor(host)
            return
        }

        // 如果未达到最大重试次数，更新输入模式并清空确认输入框
        host.inputMode++
        host.requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm).clear()
        host.requireView().findViewById<TextView>(R.id.cyberkeyboard_text_confirm)
            .setTextColor(Color.parseColor(AlertDialogHelper.decode("")))

        // 更新确认提示文本
        val confirmTextView = host.requireView().findViewById<TextView>(R.id.cyberkeyboard_text_confirm)
        // The label uses String.format when labelFormat contains the marker, otherwise
        // concatenation; either way the counter reads like 1/3.
        if (labelFormat.contains(StringDecoder.decode(""), true)) {
            confirmTextView.text = String.format(labelFormat, "${host.inputMode}/${maxAttempts}")
        } else {
            confirmTextView.text = "$labelFormat${StringDecoder.decode("")}${host.inputMode}/$maxAttempts)"
        }

        // 重新显示键盘
        host.requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm)
            .showSecurityKeyBoard()
    }

    override fun onTextChangeListener(length1: Int, length2: Int) {
    }

    override fun beforeKeyboardShow(editText: SipEditText?, keyboardHeight: Int) {
        host.applyBottomMarginFor(host, keyboardHeight)
    }

    override fun afterKeyboardHidden(editText: SipEditText?, keyboardHeight: Int) {
    }
}
