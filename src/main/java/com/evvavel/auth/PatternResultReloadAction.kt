/*
 * Alert follow-up that calls reloadWithStatus on the handler fragment's main activity.
 */
package com.evvavel.auth

class PatternResultReloadAction(val resultHandler: PatternAuthResultHandler) : () -> Unit {

    override fun invoke() {
        resultHandler.fragment.mainActivity.reloadWithStatus()
    }
}
