/*
 * A function object that shows a PIN registration fragment in the auth container with fade
 * animations. It adds the change to the back stack so that going back returns to the previous
 * content.
 */
package com.evvavel.auth

import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthType
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class ShowFragmentAction(val fragment: AuthDialogFragment) : () -> Unit {

    override fun invoke() {
        showFragment()
    }

    fun showFragment() {
        // The transaction is null when the fragment has no activity, and then nothing is shown.
        val transaction = fragment.activity?.supportFragmentManager?.beginTransaction()
        // The four animations are enter, exit, pop enter and pop exit, so the same fade also plays
        // when the user goes back.
        transaction?.setCustomAnimations(
            R.anim.fade_in_fragment,
            R.anim.fade_out_fragment,
            R.anim.fade_in_fragment,
            R.anim.fade_out_fragment
        )
        val newFragment = AuthFragment(SimpleAuthType.PIN, SimpleAuthAction.REGISTER)
        transaction?.addToBackStack(AlertDialogHelper.decodeString(""))
        transaction
            ?.replace(R.id.simpleauthfragment_container, newFragment, RootCheckerRoutine.decryptString(""))
            ?.commit()
    }
}
