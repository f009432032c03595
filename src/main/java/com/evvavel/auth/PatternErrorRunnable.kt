/*
 * Shows the pattern error message with the fragment's current retry count filled in, then clears
 * the drawn pattern so the user can draw again.
 */
package com.evvavel.auth

import com.andrognito.patternlockview.PatternLockView
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.global.cn.bank.view.I18nTextView

class PatternErrorRunnable(private val failHandler: AuthResultHandler) : Runnable {

    override fun run() {
        // 패턴 오류 메시지를 표시하고 입력된 패턴을 지웁니다.
        val errorTextView = failHandler.host.fragment.requireView().findViewById<I18nTextView>(R.id.pattern_error_text)
        // The localized string serves as the format pattern, and the retry count joined with a
        // suffix is its single string argument.
        errorTextView.text = String.format(
            ServiceLocator.getLocalizedString(AuthStrings.decryptString("")),
            "${failHandler.host.fragment.retryCount}" + RootCheckerRoutine.decryptString("")
        )
        failHandler.host.fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
    }
}
