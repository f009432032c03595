/*
 * Callback that turns on the fragment's auth manager if it is off; only when the manager is
 * already enabled does it show the auth dialog in manage mode.
 */
package com.evvavel.auth

internal class DialogLambda(
    private val host: FingerprintAuthListener
) : () -> Unit {

    override fun invoke() {
        showDialogIfNeeded()
    }

    fun showDialogIfNeeded() {
        val manager = host.fragment.authManager
        if (!manager.isEnabled()) {
            manager.enable()
            return
        }
        val dialog = AuthDialogFragment(manageMode = true)
        val fm = host.fragment.fragmentManager!!
        dialog.show(fm, AuthErrors.decodeString(""))
    }
}
