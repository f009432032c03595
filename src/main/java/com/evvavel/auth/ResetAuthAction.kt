package com.evvavel.auth

class ResetAuthAction(val owner: AuthResultHandler3) : () -> Unit {

    override fun invoke() {
        resetAuth()
    }

    fun resetAuth() {
        owner.fragment.dismiss()
        val mainActivity = AuthFragment2.getMainActivity(owner.fragment)
        mainActivity.buildPinDots()
    }
}
