package com.evvavel.auth

class SessionResetAction(private val listener: AuthFragment2Listener) : () -> Unit {
    override fun invoke() {
        listener.fragment.mainActivity.reloadWithStatus()
    }
}
