/*
 * Starts a PIN unregister request through AuthPreferences, using the dialog held by
 * fragmentHolder. The result is delivered to a PinAuthResultLambda built around this action.
 */
package com.evvavel.auth

import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

class StartPinAuthAction(@JvmField val fragmentHolder: DialogLaunchClickListener) : (() -> Unit) {

    override fun invoke() {
        startPinAuth()
    }

    fun startPinAuth() {
        val callback = PinAuthResultLambda(this)
        val dialog = fragmentHolder.dialog
        // The !! throws if the dialog is no longer attached to an activity.
        val activity = dialog.activity!!

        // initSimpleAuth has to run with the PIN type before startAuthRequest is called.
        AuthPreferences.instance.initSimpleAuth(activity, AuthConstants.SimpleAuthType.PIN)
        AuthPreferences.instance.startAuthRequest(
            dialog.context,
            SAAuthType.PIN,
            AuthConstants.SimpleAuthAction.UNREGISTER,
            callback
        )
    }
}
