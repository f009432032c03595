package com.evvavel.auth

import kotlin.jvm.functions.Function0

class ActionAfterShowCallback(
    private val host: SimpleAuthFragment
) : Function0<Unit> {
    override fun invoke() {
        if(SimpleAuthFragment.getMainActivity(host).isConfigLoaded()){
            SimpleAuthFragment.getMainActivity(host).reloadWithStatus()
        }
        else{
            SimpleAuthFragment.getMainActivity(host).openErrorPage()
        }
        SimpleAuthFragment.closeFragment(host)
    }
}
