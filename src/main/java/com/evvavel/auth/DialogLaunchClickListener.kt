package com.evvavel.auth

import android.view.View

class DialogLaunchClickListener(private val dialog: SelectAuthDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.mainActivity.showConfirmDialog(AppConfig2.getLocalizedString(AlertDialogHelper.xorDecode("")), StartPinAuthAction(this), null)
    }
}
