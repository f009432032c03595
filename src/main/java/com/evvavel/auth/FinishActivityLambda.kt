/*
 * Wraps finishing the given activity as a no-argument function that can be passed as a callback.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity


class FinishActivityLambda(private val activity: ShinhanChinaMainActivity) : Function0<Unit> {

    override fun invoke() {
        activity.finish()
    }
}
