/*
 * On click, shows a confirmation dialog whose action is a StartPinAuthAction built from this
 * listener.
 */
package com.evvavel.auth

import android.view.View

class DialogLaunchClickListener(val dialog: AuthDialogFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.mainActivity.showConfirmDialog(ServiceLocator.getLocalizedString(AlertDialogHelper.xorDecode("")), StartPinAuthAction(this), null)
    }
}
