/*
 * Three aliases that each forward to a different helper: TracerDetector, RootCheckerRoutine and
 * AlertDialogHelper. Their results therefore differ by method.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

/** 숨긴 문자열 복원 */
object ErrorStrings {

    fun decode(x: Any): String = TracerDetector.decodeString(x)

    fun decryptString(x: Any): String = RootCheckerRoutine.decryptString(x)

    fun xorDecode(x: Any): String = AlertDialogHelper.xorDecode(x)
}
