package com.evvavel.auth

import android.view.View

/** Shows a confirm dialog on the main activity when clicked. */
class ConfirmClickListener(private val owner: AuthDialogFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val authHost = AuthDialogFragment(this)
        owner.mainActivity.showConfirmDialog(
            ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")),
            (authHost as () -> Unit),
        )
    }
}
