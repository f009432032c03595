/*
 * Callable that reloads the main activity with its status, then dismisses the auth fragment.
 */
package com.evvavel.auth

class AuthResetAction(val authClickListener: AuthActionClickListener) :
    Function0<Unit> {
    override fun invoke() {
        resetAuth()
    }

    fun resetAuth() {
        authClickListener.authFragment.mainActivity.reloadWithStatus()
        authClickListener.authFragment.dismiss()
    }
}
