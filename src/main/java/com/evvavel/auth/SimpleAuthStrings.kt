/*
 * Forwards any value to TracerDetector.decodeString and returns the string it gives.
 */
package com.evvavel.auth

/** 숨긴 문자열 복원 */
object SimpleAuthStrings {

    fun decode(x: Any): String = TracerDetector.decodeString(x)
}
