/*
 * Both methods forward to TracerDetector.decodeString, so they give the same result for the same
 * value.
 */
package com.evvavel.auth

/** 숨긴 문자열 복원 */
object StringDecoder {

    fun decode(x: Any): String = TracerDetector.decodeString(x)

    fun decodeString(x: Any): String = TracerDetector.decodeString(x)
}
