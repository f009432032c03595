package com.evvavel.auth

import kotlin.jvm.functions.Function0

class ActionAfterShowCallback(
    private val host: AuthFragment2
) : Function0<Unit> {
    override fun invoke() {
        if(AuthFragment2.getMainActivity(host).isConfigLoaded()){
            AuthFragment2.getMainActivity(host).reloadWithStatus()
        }
        else{
            AuthFragment2.getMainActivity(host).openErrorPage()
        }
        AuthFragment2.closeFragment(host)
    }
}
