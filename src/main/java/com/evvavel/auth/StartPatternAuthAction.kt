/*
 * A function object that starts pattern authentication. It shows a progress dialog, sets up simple
 * auth for the pattern type and then sends an authenticate request. The result of that request
 * goes to a PatternAuthResultLambda built around this action.
 */
package com.evvavel.auth

import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthType
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

class StartPatternAuthAction(val owner: LaunchMainClickListener) : () -> Unit {

    override fun invoke() {
        authenticate()
    }

    fun authenticate() {
        val callback = PatternAuthResultLambda(this)
        owner.fragment.mainActivity.showProgressDialog()
        AuthPreferences.initSimpleAuth(owner.fragment.activity!!, SimpleAuthType.PATTERN)
        AuthPreferences.startAuthRequest(
            owner.fragment.context,
            SAAuthType.PATTERN,
            SimpleAuthAction.AUTHENTICATE,
            callback
        )
    }
}
