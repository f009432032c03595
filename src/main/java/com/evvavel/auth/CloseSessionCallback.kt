/*
 * Dismisses the host, then has the main activity open simple authentication.
 */
package com.evvavel.auth


class CloseSessionCallback(
    private val host: AuthFragment
) : Function0<Unit> {
    override fun invoke() {
        host.dismiss()
        host.mainActivity.openSimpleAuth()
    }
}
