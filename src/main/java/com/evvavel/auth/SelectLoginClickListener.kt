/*
 * Closes the current dialog, then opens a new AuthDialogFragment if config is loaded, or else
 * shows a localized alert with DismissDialogAction.
 */
package com.evvavel.auth

import android.view.View

import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class SelectLoginClickListener(
    val dialog: AuthDialogFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismissAllowingStateLoss()

        if (dialog.mainActivity.isConfigLoaded()) {
            val dialogFragment = AuthDialogFragment(true)
            // The !! requires the closed dialog to still be attached to its activity.
            dialogFragment.show(dialog.activity?.supportFragmentManager!!, AuthStrings.decode(""))
        } else {
            dialog.mainActivity.showAlert(
                ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")),
                DismissDialogAction(this)
            )
        }
    }
}
