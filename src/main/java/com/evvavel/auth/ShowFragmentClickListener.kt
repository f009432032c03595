package com.evvavel.auth

import android.view.View
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class ShowFragmentClickListener(val owner: AuthFragment2, val action: Function4<*, *, *, *, *>) : View.OnClickListener {
    override fun onClick(view: View) {
        val fragment = AuthCallbackFragment(AuthFragment2.getAuthAction(owner), action)
        AuthFragment2.replaceFragment(owner, fragment, RootCheckerRoutine.decryptString(""))
    }
}
