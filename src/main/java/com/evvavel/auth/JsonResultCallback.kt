/*
 * Reports a result to a Cordova callback: on success it puts the message into the given JSONObject
 * and calls success, and otherwise it puts the error code and calls error.
 */
package com.evvavel.auth

import org.apache.cordova.CallbackContext
import org.json.JSONObject

class JsonResultCallback(
    private val json: JSONObject,
    private val callbackContext: CallbackContext?
) : Function3<Boolean, String?, Int?, Unit?> {
    override fun invoke(
        success: Boolean,
        message: String?,
        errorCode: Int?
    ): Unit? {
        // Returns null when callbackContext is null.
        return if (success) {
            json.put(AuthConstants.decodeString(""), message)
            callbackContext?.success(json)
        } else {
            json.put(AlertDialogHelper.xorDecode(""), errorCode)
            callbackContext?.error(json)
        }
    }
}
