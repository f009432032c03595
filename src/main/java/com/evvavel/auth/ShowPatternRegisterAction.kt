/*
 * Invoking it opens a pattern REGISTER AuthFragment in the simple-auth container through the
 * activity's fragment manager.
 */
package com.evvavel.auth

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class ShowPatternRegisterAction(val fragment: AuthDialogFragment) : Function0<Unit> {
    override fun invoke() {
        showAuthFragment()
    }

    fun showAuthFragment() {
        val fragmentManager: FragmentManager? = fragment.activity?.supportFragmentManager
        val fragmentTransaction: FragmentTransaction? = fragmentManager?.beginTransaction()
        // The last two animations apply when this entry is popped off the back stack.
        fragmentTransaction?.setCustomAnimations(
            R.anim.fade_in_fragment,
            R.anim.fade_out_fragment,
            R.anim.fade_in_fragment,
            R.anim.fade_out_fragment
        )

        val authFragment = AuthFragment(AuthConstants.SimpleAuthType.PATTERN, AuthConstants.SimpleAuthAction.REGISTER)
        // The back-stack entry lets back return; if the activity is gone, every step is skipped
        // through the null chain.
        fragmentTransaction?.addToBackStack(RootCheckerRoutine.decode(""))
        fragmentTransaction?.replace(R.id.simpleauthfragment_container, authFragment, AuthConstants.decode(""))
            ?.commit()
    }
}
