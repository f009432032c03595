/*
 * Each call builds a fresh JSONObject under decoded keys and hands it to the success or error
 * method of task.callbackContext; with a null callbackContext the answer is built but never sent.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipkeyboard.SipResult
import org.json.JSONObject

/**
 * Turns the secure keypad's result into the plugin's answer: success with the encrypted input and its
 * random, or an error with the kind of failure (0 closed, 1 not encrypted, 2 confirm tries used up) and
 * the SDK's code.
 */
class KeyboardCallback(private val task: KeyboardLaunchTask) : (Boolean, SipResult?, Int?, Int?, Int?) -> Unit {

    override fun invoke(success: Boolean, result: SipResult?, length: Int?, failKind: Int?, code: Int?) {
        val answer = JSONObject()
        if (success) {
            // Under org.json, putting a null value removes the key, so a null result leaves both
            // fields out rather than sending nulls.
            answer.put(AuthConstants.decodeConstant(""), result?.encryptInput)
            answer.put(AuthConstants.decodeConstant(""), result?.encryptRandomNum)
            task.callbackContext?.success(answer)
        } else {
            answer.put(AuthConstants.decodeConstant(""), failKind)
            answer.put(AuthConstants.decodeConstant(""), code)
            task.callbackContext?.error(answer)
        }
    }
}
