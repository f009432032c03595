/*
 * A function object with no parameters that finishes the given activity when it is invoked.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class FinishActivityAction2(val activity: ShinhanChinaMainActivity) : () -> Unit {

    override fun invoke() {
        finishActivity()
    }

    fun finishActivity() {
        activity.finish()
    }
}
