/*
 * Invoking this action makes the handler fragment's main activity reload with status.
 */
package com.evvavel.auth

class SessionResetAction(private val listener: PinAuthResultHandler) : () -> Unit {
    override fun invoke() {
        listener.fragment.mainActivity.reloadWithStatus()
    }
}
