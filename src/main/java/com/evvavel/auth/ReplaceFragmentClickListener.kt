/*
 * Click listener that puts the PIN-change auth screen into the container and closes the dialog.
 */
package com.evvavel.auth

import android.view.View
import androidx.fragment.app.FragmentTransaction
import com.selrilia.global.cn.bank.R

class ReplaceFragmentClickListener : View.OnClickListener {

    val dialog: AuthDialogFragment

    val transaction: FragmentTransaction?


    constructor(dialog: AuthDialogFragment, transaction: FragmentTransaction ? ) {
        this.dialog = dialog
        this.transaction = transaction
    }

    override fun onClick(view: View?) {

        val simpleAuthFragment = AuthFragment(
                AuthConstants.SimpleAuthType.PIN,
                AuthConstants.SimpleAuthAction.CHANGE
        )

        // The back-stack entry is added before commit, so Back returns to the previous fragment.
        transaction?.addToBackStack(SimpleAuthStrings.decode(""))

        // With a null transaction nothing is shown, yet the dialog still closes below. A
        // FragmentTransaction commits only once, so this listener serves one click.
        transaction?.replace(
                R.id.simpleauthfragment_container,
                simpleAuthFragment,  StringDecoder.decode(""))?.commit()

        dialog.dismiss()
    }
}
