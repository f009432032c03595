package com.evvavel.auth


class ResetSessionAction : Function0<Unit> {
    val simpleAuthClickListener2: SimpleAuthClickListener2

    constructor(simpleAuthClickListener2: SimpleAuthClickListener2) {
        this.simpleAuthClickListener2 = simpleAuthClickListener2
    }

    override fun invoke() {
        this.simpleAuthClickListener2.host.mainActivity.reloadWithStatus()
        this.simpleAuthClickListener2.host.dismiss()
    }

}
