/*
 * Callback that pops the back stack of the host listener's fragment.
 */
package com.evvavel.auth

class ResetSessionLambda(val host: PatternAuthListener) : () -> Unit {
    override operator fun invoke() {
        host.fragment.popBackStackSafely()
    }
}
