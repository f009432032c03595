/*
 * Closes the fingerprint dialog. stayOnPause is set first so that the onPause caused by this pop
 * does not pop the back stack a second time.
 */
package com.evvavel.auth

import android.view.View

class FingerprintDialogCloseListener(@JvmField val fragment: FingerprintAuthFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        this.fragment.stayOnPause = true
        val fragmentManager = this.fragment.fragmentManager
        fragmentManager?.popBackStack()
    }
}
