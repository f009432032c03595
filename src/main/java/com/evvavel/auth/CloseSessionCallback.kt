package com.evvavel.auth

import kotlin.jvm.functions.Function0

class CloseSessionCallback(
    private val host: AuthFragment2
) : Function0<Unit> {
    override fun invoke() {
        AuthFragment2.closeFragment(host)
        AuthFragment2.getMainActivity(host).openSimpleAuth()
    }
}
