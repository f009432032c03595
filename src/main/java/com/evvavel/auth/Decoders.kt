/*
 * Top-level aliases that let callers decode without naming the helper objects; decodeString and
 * decodeText give identical results.
 */
package com.evvavel.auth

/** 숨긴 문자열 복원 (패키지 함수 형태로 부르는 곳) */
fun xorDecode(x: Any): String = AlertDialogHelper.xorDecode(x)

fun decodeString(x: Any): String = TracerDetector.decodeString(x)

fun decodeText(x: Any): String = TracerDetector.decodeString(x)
