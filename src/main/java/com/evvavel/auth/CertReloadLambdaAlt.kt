package com.evvavel.auth

class CertReloadLambdaAlt(val resultHandler: AuthResultHandler3) : () -> Unit {

    override fun invoke() {
        resultHandler.fragment.mainActivity.reloadWithStatus()
    }
}
