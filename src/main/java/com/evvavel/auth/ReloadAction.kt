package com.evvavel.auth

/**
 * `ReloadAction` is a class that implements the Kotlin's `Function0<Unit>` interface.
 * When executed, it hands the host of an `AuthResultHandler` to `PatternPadFragment.popBackStackSafely`.
 *
 * @property owner `reload()` 함수가 사용하는 호스트를 가진 객체를 나타냅니다.
 */
internal class ReloadAction(private val owner: AuthResultHandler) : Function0<Unit> {
    /**
     * `reload()` 함수를 호출하는 `invoke` 연산자 오버로딩.
     */
    override fun invoke() {
        reload()
    }

    /**
     * `AuthResultHandler`의 호스트를 `popBackStackSafely`에 전달합니다.
     */
    fun reload() {
        owner.host.fragment.popBackStackSafely()
    }
}
