/*
 * Pops the fragment's back stacks, then has the main activity reopen simple authentication.
 */
package com.evvavel.auth


class ResetSessionCallback(
    private val host: FingerprintAuthListener
) : Function0<Unit> {
    override fun invoke() {
        host.fragment.popBackStacks()
        host.fragment.mainActivity.openSimpleAuth()
    }
}
