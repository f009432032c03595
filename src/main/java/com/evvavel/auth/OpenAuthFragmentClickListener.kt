package com.evvavel.auth

import android.view.View
import kotlin.jvm.functions.Function4

class OpenAuthFragmentClickListener(
    private val host: SimpleAuthFragment,
    private val callback: Function4<Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction, Unit>
) : View.OnClickListener {
    override fun onClick(v: View) {
        val nextFragment = PatternLockFragment(SimpleAuthFragment.getAuthType(host), callback)
        SimpleAuthFragment.replaceFragment(host, nextFragment, AuthConstants.decodeString(""))
    }
}
