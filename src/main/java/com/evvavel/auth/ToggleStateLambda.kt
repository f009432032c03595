package com.evvavel.auth

class ToggleStateLambda(val owner: AuthFragment2) : Function0<Unit> {
    override fun invoke() {
        applyToggle()
    }

    fun applyToggle() {
        if (AuthFragment2.getMainActivity(owner).isConfigLoaded) {
            AuthFragment2.getMainActivity(owner).reloadWithStatus()
        } else {
            AuthFragment2.getMainActivity(owner).openErrorPage()
        }
        AuthFragment2.dismiss(owner)
    }
}
