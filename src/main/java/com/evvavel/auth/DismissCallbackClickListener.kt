package com.evvavel.auth

import android.view.View

class DismissCallbackClickListener(
    private val host: ConfirmDialogFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        ConfirmDialogFragment.getClickCallback(host)?.onViewClick(v)
        host.dismiss()
    }
}
