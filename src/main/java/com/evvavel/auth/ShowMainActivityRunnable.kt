/*
 * Casts the plugin's Cordova activity to ShinhanChinaMainActivity and requests login, handing over
 * a ResultCallbackLambda that holds this runnable and its callbackContext.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.plugin.SolChinaPlugin
import org.apache.cordova.CallbackContext

class ShowMainActivityRunnable(val plugin: SolChinaPlugin, val callbackContext: CallbackContext) : Runnable {
    override fun run() {
        val activity = plugin.cordova.activity as ShinhanChinaMainActivity
        activity.requestLogin(true, ResultCallbackLambda(this))
    }
}
