/*
 * Callback that reloads the main activity with status through the owning fragment.
 */
package com.evvavel.auth

class RefreshViewAction(private val owner: SimpleAuthResultCallback) : () -> Unit {
    override fun invoke() {
        refreshView()
    }

    fun refreshView() {
        this.owner.fragment.mainActivity.reloadWithStatus()
    }
}
