package com.evvavel.auth

class FinishActivityAction(private val fragment: AuthResultHandlers2) : () -> Unit {
    override fun invoke() {
        fragment.inputActivity.finish()
    }
}
