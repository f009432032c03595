package com.evvavel.auth

import kotlin.jvm.functions.Function0

class CloseSessionCallback(
    private val host: SimpleAuthFragment
) : Function0<Unit> {
    override fun invoke() {
        SimpleAuthFragment.closeFragment(host)
        SimpleAuthFragment.getMainActivity(host).openSimpleAuth()
    }
}
