/*
 * Exposes a grid keypad to the web layer. One bridge action parses a JSON keypad config and, if
 * its grid size passes, posts a launch task to the UI thread. The static startKeyboard entry lets
 * code holding the plugin reach the private showKeyboardFragment.
 */
package com.selrilia.global.cn.bank.plugin

import com.lorvatix.mobile.sipkeyboard.SipResult
import com.google.gson.Gson
import com.evvavel.auth.XorStrings
import com.evvavel.auth.GridKeyboardFragment
import com.evvavel.auth.KeyboardLaunchTask
import com.evvavel.auth.KeypadConfig
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import syvitec.selvolio.plugin.SelvoLioPlugin
import org.apache.cordova.CallbackContext

class CyberKeyboardPlugin : SelvoLioPlugin() {

    override fun execute(
        action: String?,
        rawArgs: String?,
        callbackContext: CallbackContext?
    ): Boolean {
        when (action) {
            XorStrings.xorDecode("") -> {
                val config = Gson().fromJson(rawArgs, KeypadConfig::class.java)
                // Elvis binds tighter than <, so a missing gridNumber counts as 6 and goes ahead,
                // while 4 is rejected with an error.
                if (config.gridNumber ?: 6 < 5) {
                    callbackContext?.error(RootCheckerRoutine.decryptString(""))
                } else {
                    cordova.activity.runOnUiThread(KeyboardLaunchTask(this, callbackContext, config))
                }
            }
            else -> {
                // Unknown actions get an error naming the action, and execute returns true in
                // every case.
                callbackContext?.error("${RootCheckerRoutine.decryptString("")}${action}${XorStrings.xorDecode("")}")
            }
        }
        return true
    }

    private fun showKeyboardFragment(input: KeypadConfig, callback: Function5<Boolean, SipResult?, Int?, Int?, Int?, Unit>) {
        val activity = cordova.activity
        activity.supportFragmentManager.beginTransaction().let{
            val fragment = GridKeyboardFragment(input, callback)
            it.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
            // The fragment is tagged with its class name and placed in the shared dialog
            // container, and the fade animations are set before the add so they apply to it.
            it.add(R.id.dialogfragment_container, fragment, fragment::class.java.name)
            it.show(fragment)
            it.commit()
        }
    }

    companion object {
        @JvmField
        val keyboardAction = RootCheckerRoutine.decryptString("")

        @JvmStatic
        fun startKeyboard(plugin: CyberKeyboardPlugin, input: KeypadConfig, callback: Function5<Boolean, SipResult?, Int?, Int?, Int?, Unit>) {
            plugin.showKeyboardFragment(input, callback)
        }
    }
}
