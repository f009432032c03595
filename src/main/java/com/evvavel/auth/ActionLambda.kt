/*
 * Callback that finishes the host activity when the action matches a decoded string, and otherwise
 * reports true through the host callback.
 */
package com.evvavel.auth

internal class ActionLambda(
    private val callbackHost: VersionCheckCallback,
    private val action: String
) : () -> Unit {

    override fun invoke() {
        runAction()
    }

    fun runAction() {
        if (action == AuthErrors.decodeString("")) {
            callbackHost.activity.finish()
            return
        }
        callbackHost.callback(true)
    }
}
