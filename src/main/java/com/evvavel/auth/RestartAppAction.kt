package com.evvavel.auth

/**
 * Action that dismisses the auth fragment and opens simple authentication on the main activity.
 */
internal class RestartAppAction(private val authFragment: AuthFragment) : () -> Unit {
    override fun invoke() {
        execute()
    }

    fun execute() {
        authFragment.dismiss()
        authFragment.mainActivity.openSimpleAuth()
    }
}
