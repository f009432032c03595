/*
 * Adapts a three-argument result into a Cordova plugin reply. On success the data is put into
 * resultJson and sent through success; otherwise the code is sent through error. It returns null
 * when there is no callback context.
 */
package com.evvavel.auth


import org.apache.cordova.CallbackContext
import org.json.JSONObject

class PluginResultCallback2(
    private val resultJson: JSONObject,
    private val callback: CallbackContext?
) : Function3<Boolean, String?, Int?, Unit?> {

    override fun invoke(success: Boolean, data: String?, code: Int?): Unit? {
        if (success) {
            resultJson.put(TracerDetector.decodeString(""), data)
            return callback?.success(resultJson)
        } else {
            resultJson.put(AuthStrings.decode(""), code)
            return callback?.error(resultJson)
        }
    }
}
