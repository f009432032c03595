package com.evvavel.auth

class SessionResetLambda (@JvmField val owner: AuthFragment2) : () -> Unit {
    override fun invoke() {
        if (AuthFragment2.getMainActivity(this.owner).isConfigLoaded()) {
            AuthFragment2.getMainActivity(this.owner).reloadWithStatus()
        } else {
            AuthFragment2.getMainActivity(this.owner).openErrorPage()
        }
        AuthFragment2.dismiss(this.owner)
    }
}
