/*
 * No-argument callback that finishes the host's activity when invoked.
 */
package com.evvavel.auth

internal class FinishLambda(
    private val host: VersionCheckCallback
) : () -> Unit {

    override fun invoke() {
        finishActivity()
    }

    fun finishActivity() {
        host.activity.finish()
    }
}
