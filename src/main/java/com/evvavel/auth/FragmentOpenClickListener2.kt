/*
 * Click handler that replaces the current auth screen with a fingerprint auth screen.
 */
package com.evvavel.auth

import android.view.View

import com.selrilia.global.cn.bank.util.RootCheckerRoutine


class FragmentOpenClickListener2(val fragment: AuthFragment, val action: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        // The same callback is passed on, so the fingerprint result reaches the original caller.
        val nextFragment = FingerprintAuthFragment(fragment.authAction, action)
        fragment.replaceFragment(nextFragment, RootCheckerRoutine.decryptString(""))
    }
}
