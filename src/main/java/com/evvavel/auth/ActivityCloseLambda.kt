/*
 * No-argument callback that finishes the held main activity when invoked.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

internal class ActivityCloseLambda(
    private val activity: ShinhanChinaMainActivity
): () -> Unit {
    override fun invoke() = activity.finish()
}
