package com.evvavel.auth

import org.json.JSONObject

/**
 * Callback that reports a result string to the callback context of [authInstance],
 * or an error when the result is null.
 */
internal class ResultCallbackLambda(private val authInstance: ShowMainActivityRunnable) : (String?) -> Unit {

    /**
     * Sends the result as JSON on success, or an error when there is no result.
     * @param data The result string or null.
     */
    override fun invoke(data: String?) {
        if (data != null) {
            val responseJson = JSONObject()
            responseJson.put(AlertDialogHelper.xorDecode(""), data)
            authInstance.callbackContext?.success(responseJson)
        } else {
            authInstance.callbackContext?.error(AuthConstants.decodeConstant(""))
        }
    }
}
