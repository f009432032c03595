package com.evvavel.auth

import org.apache.cordova.CallbackContext
import org.json.JSONObject

/**
 * 플러그인 결과 콜백 클래스
 * 인증 결과를 처리하고 콜백을 반환하기 위한 콜백 클래스
 *
 * @param resultJson 결과 데이터를 담을 JSON 객체
 * @param callbackContext Cordova 플러그인 콜백 컨텍스트
 */
class PluginResultCallback(
    val resultJson: JSONObject,
    val callbackContext: CallbackContext?
) : (Boolean, String?, Int?) -> Unit? {

    override fun invoke(success: Boolean, data: String?, errorCode: Int?): Unit? {
        if (success) {
            // 성공 결과 처리
            resultJson.put(ErrorStrings.xorDecode(""), data)

            // 성공 결과 반환
            return callbackContext?.success(resultJson)
        } else {
            // 오류 결과 처리
            resultJson.put(AuthConstants.decodeConstant(""), errorCode)

            // 오류 결과 반환
            return callbackContext?.error(resultJson)
        }
    }
}
