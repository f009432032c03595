/*
 * Exposes label strings computed once, on the object's first access, plus wrappers that forward to
 * TracerDetector and RootCheckerRoutine decoding calls.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

object AuthStrings {
    val labelOne: String = TracerDetector.decodeString("")
    val labelTwo: String = AlertDialogHelper.xorDecode("")

    val labelThree: String = TracerDetector.decodeString("")

    val labelFour: String = AlertDialogHelper.xorDecode("")

    val labelFive: String = TracerDetector.decodeString("")

    fun decode(x: Any): String = TracerDetector.decodeString(x)

    /**
     * decrypt and decryptString make the same call, so both return identical output.
     */
    fun decrypt(x: Any): String = RootCheckerRoutine.decryptString(x)

    fun decryptString(x: Any): String = RootCheckerRoutine.decryptString(x)
}
