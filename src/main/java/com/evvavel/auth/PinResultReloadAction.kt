/*
 * Alert follow-up calling reloadWithStatus on the handler fragment's main activity.
 */
package com.evvavel.auth

class PinResultReloadAction(val resultHandler: PinAuthResultHandler) : () -> Unit {

    override fun invoke() {
        resultHandler.fragment.mainActivity.reloadWithStatus()
    }
}
