/*
 * Adapts a Boolean result into the main activity's flow: a true result starts the activity's
 * permission check, and false does nothing.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class ActivityResultCallback(
    private val activity: ShinhanChinaMainActivity
) : Function1<Boolean, Unit> {

    override fun invoke(result: Boolean) {
        onResult(result)
    }

    private fun onResult(result: Boolean) {
        if (result) {
            ShinhanChinaMainActivity.invokeCheckPermissions(activity)
        }
    }
}
