/*
 * Replaces the dialog's content with a pattern-type AuthFragment for the given action, which
 * defaults to REGISTER, then closes the dialog.
 */
package com.evvavel.auth

import android.view.View
import androidx.fragment.app.FragmentTransaction
import com.selrilia.global.cn.bank.R

class SimpleAuthClickListener(val dialogFragment: AuthDialogFragment,
                              val fragmentTransaction: FragmentTransaction?,
                              val authAction: AuthConstants.SimpleAuthAction = AuthConstants.SimpleAuthAction.REGISTER) : View.OnClickListener {

    override fun onClick(v: View) {
        val authFragment = AuthFragment(AuthConstants.SimpleAuthType.PATTERN, authAction)
        // With a null transaction both calls are skipped and only the dismiss runs; addToBackStack
        // is called before commit so that Back returns to the previous fragment.
        fragmentTransaction?.addToBackStack(ErrorStrings.decode(""))
        fragmentTransaction?.replace(R.id.simpleauthfragment_container, authFragment, ErrorStrings.decode(""))?.commit()
        dialogFragment.dismiss()
    }
}
