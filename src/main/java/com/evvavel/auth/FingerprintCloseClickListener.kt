/*
 * Handles the close button on AuthFragment's fingerprint screen. During register or change it asks
 * for confirmation, with ResetAuthStateAction as the confirm action; for any other action it
 * dismisses the auth flow at once.
 */
package com.evvavel.auth

import android.view.View

class FingerprintCloseClickListener(val fragment: AuthFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        when (fragment.authAction) {
            AuthConstants.SimpleAuthAction.REGISTER -> fragment.mainActivity.showConfirmDialog(ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode("")), ResetAuthStateAction(this))
            AuthConstants.SimpleAuthAction.CHANGE -> fragment.mainActivity.showConfirmDialog(ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode("")), ResetAuthStateAction(this))
            else -> fragment.dismiss()
        }

    }
}
