package com.evvavel.auth

import android.view.View

/** Shows a confirm dialog on the main activity when clicked. */
class ConfirmClickListener(val owner: AuthDialogFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val authHost = FingerprintAuthStarter(this)
        owner.mainActivity.showConfirmDialog(
            ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")),
            authHost,
        )
    }
}
