/*
 * Forwards any value to AlertDialogHelper.xorDecode and returns the string it gives.
 */
package com.evvavel.auth

/** 숨긴 문자열 복원 */
object XorStrings {

    fun xorDecode(x: Any): String = AlertDialogHelper.xorDecode(x)
}
