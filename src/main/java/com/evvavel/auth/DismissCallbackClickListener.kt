package com.evvavel.auth

import android.view.View

class DismissCallbackClickListener(
    private val host: CallbackDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        CallbackDialog.getClickCallback(host)?.onViewClick(v)
        host.dismiss()
    }
}
