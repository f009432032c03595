package com.evvavel.auth

class NotifyOwnerLambda(val owner: SessionHost) : Function0<Unit> {
    override fun invoke() {
        notifyOwner()
    }

    fun notifyOwner() {
        SessionFragment.dismissFragment(owner.fragment)
    }
}
