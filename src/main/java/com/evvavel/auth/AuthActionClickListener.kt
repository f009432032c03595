/*
 * Reacts to a click in the auth fragment by either asking to confirm a reset or closing the
 * fragment, depending on its current action.
 */
package com.evvavel.auth

import android.view.View

class AuthActionClickListener(val authFragment: AuthFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // Only AUTHENTICATE and CHANGE go through the confirm dialog; any other action dismisses
        // the fragment at once.
        if (authFragment.authAction == AuthConstants.SimpleAuthAction.AUTHENTICATE || authFragment.authAction == AuthConstants.SimpleAuthAction.CHANGE) {
            authFragment.mainActivity.showConfirmDialog(
                ServiceLocator.instance.getLocalizedString(ErrorStrings.decode("")),
                AuthResetAction(this)
            )
        } else {
            authFragment.dismiss()
        }
    }
}
