package com.evvavel.auth

import kotlin.jvm.functions.Function0

class ResetSessionAction : Function0<Unit> {
    val simpleAuthClickListener2: SimpleAuthClickListener2

    constructor(simpleAuthClickListener2: SimpleAuthClickListener2) {
        this.simpleAuthClickListener2 = simpleAuthClickListener2
    }

    override fun invoke() {
        AuthFragment2.getMainActivity(this.simpleAuthClickListener2.host).reloadWithStatus()
        AuthFragment2.dismiss(this.simpleAuthClickListener2.host)
    }

}
