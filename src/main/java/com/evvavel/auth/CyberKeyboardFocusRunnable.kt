package com.evvavel.auth

import com.lorvatix.mobile.sipedit.SipEditText
import com.selrilia.global.cn.bank.R

/**
 * A `Runnable` that requests focus for the secure input field in the Cyber Keyboard.
 *
 * @constructor Creates a new instance, taking an owner [BackKeyHost] to access the view and its children.
 */
internal class CyberKeyboardFocusRunnable(private val host: BackKeyHost) : Runnable {

    /**
     * The entry point for the runnable. It finds the `SipEditText` view and requests focus.
     */
    override fun run() {
        // 가상 키보드의 텍스트 입력 필드를 찾아서 포커스를 요청(활성화)합니다. null일 경우 안전하게 처리(safe call `?.`)
        host.view?.findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip_confirm)?.requestFocus()
    }
}
