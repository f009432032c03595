/*
 * Action that reloads the main activity with its status and then dismisses the close listener's
 * host.
 */
package com.evvavel.auth


class ResetSessionAction : Function0<Unit> {
    val closeClickListener: PatternCloseClickListener

    constructor(closeClickListener: PatternCloseClickListener) {
        this.closeClickListener = closeClickListener
    }

    override fun invoke() {
        this.closeClickListener.host.mainActivity.reloadWithStatus()
        this.closeClickListener.host.dismiss()
    }

}
