/*
 * Pops the holder's fragment off the back stack, then opens simple authentication on the
 * fragment's host activity, in that order.
 */
package com.evvavel.auth

class ClearSessionAction(private val holder: AuthResultHandler) : (() -> Unit) {
    override fun invoke() {
        clearSession()
    }

    fun clearSession() {
        holder.host.fragment.popBackStackSafely()
        holder.host.fragment.hostActivity.openSimpleAuth()
    }
}
