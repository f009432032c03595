package com.evvavel.auth

class SessionResetAction(private val listener: AuthResultHandler3) : () -> Unit {
    override fun invoke() {
        listener.fragment.mainActivity.reloadWithStatus()
    }
}
