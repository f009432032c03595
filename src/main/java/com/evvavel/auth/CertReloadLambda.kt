package com.evvavel.auth

class CertReloadLambda(val resultHandler: PatternAuthResultHandler) : () -> Unit {

    override fun invoke() {
        resultHandler.plugin.mainActivity.reloadWithStatus()
    }
}
