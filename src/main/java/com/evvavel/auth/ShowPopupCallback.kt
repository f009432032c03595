/*
 * On success, calls requestLogin with false and a ShowMessageAction that wraps this callback;
 * failure does nothing.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class ShowPopupCallback(
    val activity: ShinhanChinaMainActivity
) : Function2<Boolean, String?, Unit> {
    override fun invoke(isSuccess: Boolean, resultCode: String?) {
        if(isSuccess){
            activity.requestLogin(false, ShowMessageAction(this))
        }
    }
}
