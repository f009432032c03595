package com.evvavel.auth

import android.view.View

class ConfirmDialogListener(@JvmField val fragment: SimpleAuthFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.supportFragmentManager?.let { supportFragmentManager ->
            SelectAuthDialog(isCertOnly = false, isAuthType = true).show(supportFragmentManager, KeyDecoder.decode(""))
        } ?: throw NullPointerException()
    }
}
