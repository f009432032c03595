/*
 * Handles a fingerprint authentication result, reaching the dialog through host.owner.owner. The
 * progress dialog closes first in every case. On success, a fingerprint preference is reset, a
 * completion fragment for fingerprint UNREGISTER replaces the container with a fade and a back
 * stack entry, and the dialog is dismissed. On failure the result code is shown as an alert.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class AuthResultCallback(
    private val host: FingerprintAuthStarter
) : Function4<Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction, Unit> {
    override fun invoke(isSuccess: Boolean, resultCode: String?, errorInfo: AuthConstants.SimpleAuthError?, action: AuthConstants.SimpleAuthAction) {
        host.owner.owner.mainActivity.dismissProgressDialog()

        if(isSuccess){
            // Only a saved value equal to FINGERPRINT's ordinal is reset to NONE; any other saved
            // type stays as it is.
            if(AuthPreferences.instance.loadAuthPreference(host.owner.owner.context) == AuthConstants.SimpleAuthType.FINGERPRINT.ordinal){
                AuthPreferences.instance.saveAuthPreference(host.owner.owner.context, AuthConstants.SimpleAuthType.NONE.ordinal)
            }

            val nextFragment = SimpleAuthCompleteFragment(AuthConstants.SimpleAuthType.FINGERPRINT, AuthConstants.SimpleAuthAction.UNREGISTER)

            host.owner.owner.fragmentManager?.beginTransaction()?.apply {
                setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                addToBackStack(TracerDetector.decodeString(""))
                replace(R.id.simpleauthfragment_container, nextFragment, RootCheckerRoutine.decryptString(""))
            }?.commit()

            host.owner.owner.dismiss()
        }else{
            // show error popup
            host.owner.owner.mainActivity.showAlert(resultCode!!)
        }
    }
}
