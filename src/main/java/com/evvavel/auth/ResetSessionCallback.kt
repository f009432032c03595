package com.evvavel.auth

import kotlin.jvm.functions.Function0

class ResetSessionCallback(
    private val host: FingerprintAuthListener
) : Function0<Unit> {
    override fun invoke() {
        SessionUtil.dismissFragment(host.fragment)
        host.fragment.getHostActivity().openSimpleAuth()
    }
}
