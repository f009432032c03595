/*
 * Function0 callback that closes the held main activity by calling finish.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

internal class ActivityFinishLambda(
    private val activity: ShinhanChinaMainActivity
): Function0<Unit> {
    override operator fun invoke() = activity.finish()
}
