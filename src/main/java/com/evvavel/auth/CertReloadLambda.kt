package com.evvavel.auth

class CertReloadLambda(val resultHandler: AuthResultHandler2) : () -> Unit {

    override fun invoke() {
        resultHandler.plugin.mainActivity.reloadWithStatus()
    }
}
