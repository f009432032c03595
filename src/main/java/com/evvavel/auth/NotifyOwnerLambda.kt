/*
 * A no-argument callback that pops the back stacks of the listener's fragment when invoked.
 */
package com.evvavel.auth

class NotifyOwnerLambda(val owner: FingerprintAuthListener) : Function0<Unit> {
    override fun invoke() {
        notifyOwner()
    }

    fun notifyOwner() {
        owner.fragment.popBackStacks()
    }
}
