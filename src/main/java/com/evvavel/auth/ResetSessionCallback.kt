package com.evvavel.auth


class ResetSessionCallback(
    private val host: FingerprintAuthListener
) : Function0<Unit> {
    override fun invoke() {
        SessionUtil.dismissFragment(host.fragment)
        host.fragment.hostActivity.openSimpleAuth()
    }
}
