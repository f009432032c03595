package com.evvavel.auth

class CertReloadLambdaAlt(val resultHandler: PinAuthResultHandler) : () -> Unit {

    override fun invoke() {
        resultHandler.fragment.mainActivity.reloadWithStatus()
    }
}
