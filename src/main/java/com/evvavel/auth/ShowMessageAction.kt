/*
 * A function object with one argument that passes a message, which may be null, to the owner
 * activity's requestAuth.
 */
package com.evvavel.auth

class ShowMessageAction(val owner: ShowPopupCallback) : (String?) -> Unit {

    override fun invoke(message: String?) {
        showMessage(message)
    }

    fun showMessage(message: String?) {
        owner.activity.requestAuth(message)
    }
}
