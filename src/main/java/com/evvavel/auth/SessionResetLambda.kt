/*
 * Reloads the main activity if its config is loaded, else opens the error page, then always
 * dismisses the owning fragment.
 */
package com.evvavel.auth

class SessionResetLambda (@JvmField val owner: AuthFragment) : () -> Unit {
    override fun invoke() {
        if (this.owner.mainActivity.isConfigLoaded()) {
            this.owner.mainActivity.reloadWithStatus()
        } else {
            this.owner.mainActivity.openErrorPage()
        }
        this.owner.dismiss()
    }
}
