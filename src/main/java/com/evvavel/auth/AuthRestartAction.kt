/*
 * When invoked, dismisses the auth fragment first, then opens the simple auth flow.
 */
package com.evvavel.auth

//Function0<Unit>
class AuthRestartAction(val authFragment: AuthFragment) : Function0<Unit> {
    override fun invoke() {
        restartAuth()
    }

    fun restartAuth() {
        authFragment.dismiss()
        authFragment.mainActivity.openSimpleAuth()
    }
}
