/*
 * Runnable that opens the grid keyboard for a Cordova plugin call, and refuses when a
 * GridKeyboardFragment is already attached.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.plugin.CyberKeyboardPlugin
import org.apache.cordova.CallbackContext

class KeyboardLaunchTask(
    val plugin: CyberKeyboardPlugin,
    val callbackContext: CallbackContext?,
    val keyboardArgs: KeypadConfig,
) : Runnable {

    override fun run() {
        val callback = KeyboardCallback(this)

        val activity = plugin.cordova.activity
        val fragmentManager = activity.supportFragmentManager
        val existingFragment = fragmentManager.findFragmentByTag(
            GridKeyboardFragment::class.java.name
        )

        // A fragment found by tag but not added is ignored, so only an attached keyboard blocks a
        // second launch and reports an error to the caller.
        if (existingFragment != null) {
            if (existingFragment.isAdded) {
                callbackContext?.error(AuthConstants.decodeConstant(""))
                return
            }
        }

        CyberKeyboardPlugin.startKeyboard(plugin, keyboardArgs, callback)
    }
}
