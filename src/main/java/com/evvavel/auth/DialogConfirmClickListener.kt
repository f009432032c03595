/*
 * Click handler for the auth dialog's confirm button: it saves password as the auth preference,
 * reports success to any waiting callback and dismisses the dialog in either branch.
 */
package com.evvavel.auth

import android.view.View
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

internal class DialogConfirmClickListener(
    private val fragment: AuthDialogFragment
) : View.OnClickListener {

    override fun onClick(view: View?) {
        AuthPreferences.instance.saveAuthPreference(
            fragment.context,
            AuthConstants.SimpleAuthType.PASSWORD.ordinal
        )
        fragment.callbackContext?.success()
        // During login it opens the error page and pops the back stack; otherwise it shows a
        // localized alert.
        if (fragment.startLogin) {
            fragment.mainActivity.openErrorPage()
            fragment.fragmentManager?.popBackStack()
        } else {
            val msg = ServiceLocator.instance
                .getLocalizedString(RootCheckerRoutine.decodeString(""))
            fragment.mainActivity.showAlert(msg)
        }
        fragment.dialog?.dismiss()
    }
}
