/*
 * Callback for a CodeGuard check: on failure, shows the localized codeguard error in the
 * activity's serverAuth dialog; success does nothing.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class CodeGuardErrorCallback(
    private val activity: ShinhanChinaMainActivity
) : Function2<Boolean, String?, Unit> {
    override fun invoke(
        isSuccess: Boolean,
        resultCode: String?
    ) {
        if(!isSuccess){
            activity.serverAuth.showDialog(activity.getLocalizedString(R.string.codeguard_error))
        }
    }
}
