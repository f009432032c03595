/*
 * Click handler that swaps a PIN registration AuthFragment into the container through the given
 * transaction and then closes the host dialog.
 */
package com.evvavel.auth

import android.view.View
import androidx.fragment.app.FragmentTransaction
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class AddToBackStackClickListener(
    private val host: AuthDialogFragment,
    private val transaction: FragmentTransaction?
) : View.OnClickListener {
    override fun onClick(v: View) {
        val nextFragment = AuthFragment(AuthConstants.SimpleAuthType.PIN, AuthConstants.SimpleAuthAction.REGISTER)
        // The back stack entry is added before replace so that Back returns to the previous
        // fragment; a null transaction skips every step, but the dialog still closes.
        transaction?.addToBackStack(AuthConstants.decodeString(""))
        transaction?.replace(R.id.simpleauthfragment_container, nextFragment, RootCheckerRoutine.decryptString(""))?.commit()
        host.dismiss()
    }
}
