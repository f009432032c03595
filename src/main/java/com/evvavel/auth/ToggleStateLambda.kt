/*
 * When invoked, reloads the main activity with status if its config is loaded and otherwise opens
 * its error page; either way it then dismisses the owner.
 */
package com.evvavel.auth

class ToggleStateLambda(val owner: AuthFragment) : Function0<Unit> {
    override fun invoke() {
        applyToggle()
    }

    fun applyToggle() {
        if (owner.mainActivity.isConfigLoaded()) {
            owner.mainActivity.reloadWithStatus()
        } else {
            owner.mainActivity.openErrorPage()
        }
        owner.dismiss()
    }
}
