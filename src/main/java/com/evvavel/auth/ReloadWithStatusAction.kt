/*
 * Alert follow-up holding a PinAuthResultHandler; invoking it calls reloadWithStatus on that
 * handler fragment's main activity.
 */
package com.evvavel.auth


class ReloadWithStatusAction : Function0<Unit> {
    val authResultHandler3: PinAuthResultHandler

    constructor(authResultHandler3: PinAuthResultHandler) {
        this.authResultHandler3 = authResultHandler3
    }

    override fun invoke() {
        this.authResultHandler3.fragment.mainActivity.reloadWithStatus()
    }

}
