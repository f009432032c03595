package com.evvavel.auth

/**
 * `ReloadLambda` is a class that implements the Kotlin's `Function0<Unit>` interface.
 * When executed, it hands the fragment of a `PatternAuthListener` to `PatternPadFragment.popBackStackSafely`.
 *
 * @property owner `reload()` 함수가 사용하는 프래그먼트를 가진 객체를 나타냅니다.
 */
internal class ReloadLambda(private val owner: PatternAuthListener) : Function0<Unit> {
    override fun invoke() {
        reload()
    }

    /**
     * Passes the listener's fragment to `popBackStackSafely`.
     */
    fun reload() {
        owner.fragment.popBackStackSafely()
    }
}
