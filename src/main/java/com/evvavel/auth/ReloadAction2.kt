package com.evvavel.auth

import kotlin.jvm.functions.Function0

class ReloadAction2 : Function0<Unit> {
    val authResultHandler3: AuthResultHandler3

    constructor(authResultHandler3: AuthResultHandler3) {
        this.authResultHandler3 = authResultHandler3
    }

    override fun invoke() {
        AuthFragment2.getMainActivity(this.authResultHandler3.fragment).reloadWithStatus()
    }

}
