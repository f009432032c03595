/*
 * Groups the enums that pick the simple-auth method, the step being run and the kind of failure,
 * plus thin string helpers. Each helper delegates to TracerDetector.decodeString, except
 * decryptString, which goes to RootCheckerRoutine.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

/**
 * 간편인증 상수: 인증 타입 / 동작 / 오류 enum 과 숨긴 문자열 복원.
 * SimpleAuthType 의 ordinal 은 preference 에 저장되므로 순서를 바꾸지 않는다.
 */
object AuthConstants {

    enum class SimpleAuthType {
        NONE, PIN, FINGERPRINT, PATTERN, PASSWORD
    }

    enum class SimpleAuthAction {
        REGISTER, AUTHENTICATE, CHANGE, UNREGISTER
    }

    /**
     * Passed as the third argument of the auth result callbacks, such as FingerprintAuthFragment's
     * authCallback.
     */
    enum class SimpleAuthError {
        ERROR, FAILURE, PARSE, EMPTY_RESPONSE, INVALID_RESPONSE, JSON_PARSE_ERROR, REQUEST_FAILED, AUTH_FAILED,
        VERIFY_FAILED
    }

    /**
     * decode, decodeString, decodeConstant, decodeBase and decodeBase64 give the same result for
     * the same input.
     */
    fun decode(x: Any): String = TracerDetector.decodeString(x)

    fun decodeString(x: Any): String = TracerDetector.decodeString(x)

    fun decryptString(x: Any): String = RootCheckerRoutine.decryptString(x)

    fun decodeConstant(x: Any): String = TracerDetector.decodeString(x)

    fun decodeBase(x: Any): String = TracerDetector.decodeString(x)

    fun decodeBase64(x: Any): String = TracerDetector.decodeString(x)
}
