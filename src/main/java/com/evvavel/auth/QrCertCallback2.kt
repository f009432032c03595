/*
 * Handles the HTTP reply to a QR certificate request. On success it parses the response body as
 * JSON and passes it to QRCertPlugin.authenticate, along with the original request JSON, the
 * request model, the shared result JSON, the cert tag and the Cordova callback context. If the
 * body won't parse, or the request failed, it shows an alert through QRCertPlugin.showAlert with a
 * localized title.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import org.apache.cordova.CallbackContext
import org.json.JSONException
import org.json.JSONObject

/**
 * QR 인증 콜백 클래스
 * 서버 응답을 JSON으로 파싱하여 QRCertPlugin에 전달하고, 실패 시 오류를 알린다
 *
 * @param plugin QRCertPlugin 인스턴스
 * @param callbackContext Cordova 콜백 컨텍스트
 */
class QrCertCallback2(
    val plugin: QRCertPlugin,
    val callbackContext: CallbackContext?,
    val requestJson: JSONObject,
    val model: QrCertRequest,
    val resultJson: JSONObject,
    val certTag: String
) : (Request, Response, Result<String, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {

        // Both branches end by calling into QRCertPlugin, either authenticate or showAlert, so the
        // caller is always told something.
        when (result) {
            is Result.Success -> {
                try {
                    // The JSON is built from the raw response bytes decoded as UTF-8, not from the
                    // String in the Success result.
                    QRCertPlugin.authenticate(
                        plugin,
                        requestJson,
                        JSONObject(response.data.toString(Charsets.UTF_8)),
                        model,
                        resultJson,
                        certTag,
                        callbackContext
                    )
                } catch (e: JSONException) {
                    // A JSONException thrown inside authenticate also lands here, so it is shown
                    // the same way as an unparseable body.
                    QRCertPlugin.showAlert(
                        plugin,
                        callbackContext,
                        e.message,
                        ServiceLocator.instance.getLocalizedString(
                            RootCheckerRoutine.decryptString("")
                        )
                    )
                }
            }
            is Result.Failure -> QRCertPlugin.showAlert(
                plugin,
                callbackContext,
                result.error.message,
                ServiceLocator.instance.getLocalizedString(
                    ErrorStrings.xorDecode("")
                )
            )
        }
    }
}
