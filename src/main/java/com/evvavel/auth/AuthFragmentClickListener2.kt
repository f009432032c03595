/*
 * Click handler that puts a PIN registration screen into the auth container through a transaction
 * supplied by the caller, adds the change to the back stack, commits it and then dismisses the
 * dialog fragment.
 */
package com.evvavel.auth

import android.view.View
import androidx.fragment.app.FragmentTransaction
import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthType
import com.selrilia.global.cn.bank.R

class AuthFragmentClickListener2(
    val fragment: AuthDialogFragment,
    val transaction: FragmentTransaction?
) : View.OnClickListener {

    override fun onClick(view: View) {
        val newFragment = AuthFragment(SimpleAuthType.PIN, SimpleAuthAction.REGISTER)
        transaction?.addToBackStack(AuthConstants.decodeString(""))
        transaction
            ?.replace(R.id.simpleauthfragment_container, newFragment, AuthConstants.decodeString(""))
            ?.commit()
        // This runs even when the transaction is null, so the dialog closes without showing the
        // new fragment.
        fragment.dismiss()
    }
}
