/*
 * Ends the flow started by StartPinAuthAction, reaching the dialog through
 * owner.fragmentHolder.dialog. On success PIN may be recorded as the stored type, a
 * SimpleAuthCompleteFragment is shown and the dialog is dismissed. On failure only the message is
 * shown.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class PinAuthResultLambda (@JvmField val owner: StartPinAuthAction) : (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit {
    override fun invoke(success: Boolean, message: String?, error: AuthConstants.SimpleAuthError?, action: AuthConstants.SimpleAuthAction) {
        this.onSimpleAuthResult(success, message, error, action)
    }

    fun onSimpleAuthResult(success: Boolean, message: String?, error: AuthConstants.SimpleAuthError?, action: AuthConstants.SimpleAuthAction) {
        val fragment = this.owner.fragmentHolder.dialog
        fragment.mainActivity.dismissProgressDialog()

        if (success) {
            // Only an unset type, NONE, is replaced by PIN; an existing choice is kept.
            if (AuthPreferences.instance.loadAuthPreference(fragment.context) == AuthConstants.SimpleAuthType.NONE.ordinal) {
                AuthPreferences.instance.saveAuthPreference(fragment.context, AuthConstants.SimpleAuthType.PIN.ordinal)
            }

            // The complete screen is built as NONE with UNREGISTER regardless of the action.
            val authFragment = SimpleAuthCompleteFragment(AuthConstants.SimpleAuthType.NONE, AuthConstants.SimpleAuthAction.UNREGISTER)
            val fragmentManager = fragment.fragmentManager
            val transaction = fragmentManager?.beginTransaction()

            // Without a fragmentManager the complete screen is skipped, but the dialog is still
            // dismissed below.
            if (transaction != null) {
                transaction.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                transaction.addToBackStack(RootCheckerRoutine.decryptString(""))
                
                transaction.replace(R.id.simpleauthfragment_container, authFragment, AuthErrors.decodeString("")).commit()
            }

            fragment.dismiss()
        } else {
            // The message must be non-null when the flow fails.
            fragment.mainActivity.showAlert(message!!)
        }
    }
}
