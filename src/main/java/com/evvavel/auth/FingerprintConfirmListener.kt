/*
 * Handles a tap on the fingerprint option in an auth dialog: without a stored fingerprint alias it
 * opens registration, otherwise it saves fingerprint as the chosen auth type and reports success
 * to the callback.
 */
package com.evvavel.auth

import android.view.View

import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

class FingerprintConfirmListener(@JvmField val fragment: AuthDialogFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        val listener = ShowFingerprintRegisterAction(this)
        val alias = SAAliasUtil.getAlias(AuthErrors.decodeString(""), SAAuthType.FINGERPRINT)
        // With no existing alias, the registration screen is shown first and this dialog is
        // dismissed after it.
        if (!SAAliasUtil.isAliasExist(alias)) {
            listener.showAuthFragment()
            this.fragment.dismiss()
        } else {
            AuthPreferences.instance.saveAuthPreference(
                this.fragment.context,
                AuthConstants.SimpleAuthType.FINGERPRINT.ordinal
            )

            val callbackContext = this.fragment.callbackContext
            callbackContext?.success()

            // startLogin decides what follows the saved preference: false shows a localized alert,
            // true opens the error page.
            if (!this.fragment.startLogin) {
                this.fragment.mainActivity.showAlert(ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")))
            } else {
                this.fragment.mainActivity.openErrorPage()
            }

            this.fragment.dialog?.dismiss()
        }
    }
}
