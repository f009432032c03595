package com.evvavel.auth

class ResetAuthStateAction(
    val owner: AuthActionClickListener2
) : Function0<Unit> {

    override fun invoke() { resetAuthState() }

    fun resetAuthState() {
        owner.fragment.mainActivity.reloadWithStatus()
        owner.fragment.dismiss()
    }
}
