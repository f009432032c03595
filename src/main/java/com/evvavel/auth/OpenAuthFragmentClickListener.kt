/*
 * On click, opens a PatternPadFragment for the host's auth action, forwarding the result callback,
 * through the host's replaceFragment.
 */
package com.evvavel.auth

import android.view.View

class OpenAuthFragmentClickListener(
    private val host: AuthFragment,
    private val callback: Function4<Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction, Unit>
) : View.OnClickListener {
    override fun onClick(v: View) {
        val nextFragment = PatternPadFragment(host.authAction, callback)
        host.replaceFragment(nextFragment, AuthConstants.decodeString(""))
    }
}
