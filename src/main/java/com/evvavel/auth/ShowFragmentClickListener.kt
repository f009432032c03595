/*
 * On click, builds a PatternPadFragment from the owner's authAction and the given result action,
 * then passes it to the owner's replaceFragment with a decrypted string.
 */
package com.evvavel.auth

import android.view.View
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class ShowFragmentClickListener(val owner: AuthFragment, val action: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        val fragment = PatternPadFragment(owner.authAction, action)
        owner.replaceFragment(fragment, RootCheckerRoutine.decryptString(""))
    }
}
