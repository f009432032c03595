/*
 * Forwards any argument unchanged to RootCheckerRoutine.decryptString and returns its string.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

/** 숨긴 문자열 복원 */
object HiddenStrings {

    fun decode(x: Any): String = RootCheckerRoutine.decryptString(x)
}
