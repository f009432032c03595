/*
 * Zero-argument callback that reloads the owner fragment's main activity with its status, then
 * dismisses that fragment.
 */
package com.evvavel.auth

class ResetAuthStateAction(
    val owner: FingerprintCloseClickListener
) : Function0<Unit> {

    override fun invoke() { resetAuthState() }

    fun resetAuthState() {
        owner.fragment.mainActivity.reloadWithStatus()
        owner.fragment.dismiss()
    }
}
