/*
 * A no-argument callback that finishes the Cordova host activity. It throws TypeCastException when
 * cordova.activity is null, and the cast throws ClassCastException if the activity is not a
 * ShinhanChinaMainActivity.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.plugin.SolChinaPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import kotlin.TypeCastException

class FinishMainActivityAction(val plugin: SolChinaPlugin) : () -> Unit {

    override fun invoke() {
        finishMainActivity()
    }

    fun finishMainActivity() {
        val activity = plugin.cordova.activity
            ?: throw TypeCastException(RootCheckerRoutine.decryptString(""))
        (activity as ShinhanChinaMainActivity).finish()
    }
}
