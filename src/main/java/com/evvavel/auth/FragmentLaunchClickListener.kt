/*
 * On click, asks the host to replace its fragment with a FingerprintAuthFragment carrying the
 * host's current auth action and the caller's result callback.
 */
package com.evvavel.auth

import android.view.View

class FragmentLaunchClickListener(
    private val host: AuthFragment,
    val callback: (success: Boolean, transactionId: String?, error: AuthConstants.SimpleAuthError?, action: AuthConstants.SimpleAuthAction) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        host.replaceFragment(FingerprintAuthFragment(host.authAction, callback), AuthConstants.decode(""))
    }
}
