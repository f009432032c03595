/*
 * Starts fingerprint authentication for the confirm listener's owner. It builds an
 * AuthResultCallback around this starter and shows a progress dialog. It then initializes
 * SimpleAuth for fingerprint on the activity and issues an AUTHENTICATE request with that
 * callback.
 */
package com.evvavel.auth

import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

class FingerprintAuthStarter(
    val owner: ConfirmClickListener
) : Function0<Unit> {

    override fun invoke() {
        startFingerprintAuth()
    }

    private fun startFingerprintAuth() {
        val callback: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit =
            AuthResultCallback(this)

        // 로딩 표시 후 SimpleAuth 초기화
        owner.owner.mainActivity.showProgressDialog()
        // Requires the owner to be attached to an activity, because activity is force-unwrapped
        // here.
        AuthPreferences.instance.initSimpleAuth(
            owner.owner.activity!!,
            AuthConstants.SimpleAuthType.FINGERPRINT
        )

        // 지문 인증 시작
        AuthPreferences.instance.startAuthRequest(
            owner.owner.context,
            SAAuthType.FINGERPRINT,
            AuthConstants.SimpleAuthAction.AUTHENTICATE,
            callback
        )
    }
}
