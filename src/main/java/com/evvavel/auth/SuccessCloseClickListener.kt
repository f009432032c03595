package com.evvavel.auth

import android.view.View

class SuccessCloseClickListener(
    private val host: SelectAuthDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        SelectAuthDialog.getCallbackContext(host)?.success()
        host.dismissAllowingStateLoss()
    }
}
