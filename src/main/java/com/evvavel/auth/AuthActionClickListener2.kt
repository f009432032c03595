package com.evvavel.auth

import android.view.View

class AuthActionClickListener2(val fragment: AuthFragment2) : View.OnClickListener {
    override fun onClick(v: View) {
        when (fragment.getAuthAction()) {
            AuthStrings.SimpleAuthAction.REGISTER -> fragment.getMainActivity().showConfirmDialog(Localization.instance.textFor(AlertDialogHelper.xorDecode("")), ResetAuthStateAction(this))
            AuthStrings.SimpleAuthAction.CHANGE -> fragment.getMainActivity().showConfirmDialog(Localization.instance.textFor(AlertDialogHelper.xorDecode("")), ResetAuthStateAction(this))
            else -> fragment.dismiss()
        }

    }
}
