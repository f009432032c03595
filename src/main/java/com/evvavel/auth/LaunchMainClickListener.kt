/*
 * On click, asks the main activity for a localized confirm dialog whose confirm action is a
 * StartPatternAuthAction built from this listener.
 */
package com.evvavel.auth

import android.view.View

class LaunchMainClickListener(val fragment: AuthDialogFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val startPatternAuthAction: Function0<Unit> = StartPatternAuthAction(this)
        fragment.mainActivity.showConfirmDialog(
            ServiceLocator.instance.getLocalizedString(StringDecoder.decode("")),
            startPatternAuthAction
        )
    }
}
