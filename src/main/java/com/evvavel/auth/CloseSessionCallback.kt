package com.evvavel.auth


class CloseSessionCallback(
    private val host: AuthFragment2
) : Function0<Unit> {
    override fun invoke() {
        host.dismiss()
        host.mainActivity.openSimpleAuth()
    }
}
