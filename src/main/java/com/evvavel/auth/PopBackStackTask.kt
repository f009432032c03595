/*
 * Runnable that immediately pops the plugin activity's fragment back stack, up to and including
 * the entry named by a decoded string.
 */
package com.evvavel.auth

import androidx.fragment.app.FragmentManager
import com.selrilia.global.cn.bank.plugin.SimpleAuthPlugin

class PopBackStackTask(
    val plugin: SimpleAuthPlugin
) : Runnable {

    override fun run() {
        plugin.cordova.activity.supportFragmentManager.popBackStackImmediate(
            AuthConstants.decryptString(""),
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
    }
}
