/*
 * A function object that dismisses the owner's fragment and then rebuilds its PIN dots.
 */
package com.evvavel.auth

class ResetAuthAction(val owner: PinAuthResultHandler) : () -> Unit {

    override fun invoke() {
        resetAuth()
    }

    fun resetAuth() {
        owner.fragment.dismiss()
        val mainActivity = owner.fragment.mainActivity
        owner.fragment.buildPinDots()
    }
}
