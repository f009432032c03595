/*
 * Invoking it opens a fingerprint REGISTER AuthFragment in the simple-auth container, using the
 * activity's fragment manager.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.R

class ShowFingerprintRegisterAction(private val authController: FingerprintConfirmListener) :
    (() -> Unit) {
    override fun invoke() {
        showAuthFragment()
    }

    fun showAuthFragment() {
        val transaction = authController.fragment.activity?.supportFragmentManager?.beginTransaction()
        // Passing four animations also fades the screens when this entry is popped.
        transaction?.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment, R.anim.fade_in_fragment, R.anim.fade_out_fragment)
        val authFragment = AuthFragment(
            AuthConstants.SimpleAuthType.FINGERPRINT,
            AuthConstants.SimpleAuthAction.REGISTER
        )
        // Added to the back stack so back returns to the previous screen; with no activity nothing
        // happens.
        transaction?.addToBackStack(AuthStrings.decryptString(""))
        transaction?.replace(R.id.simpleauthfragment_container, authFragment,
            AuthStrings.decryptString(""))?.commit()
    }
}
