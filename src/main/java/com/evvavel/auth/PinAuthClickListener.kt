/*
 * Handles the PIN choice in the auth dialog: without a stored PIN alias it shows the setup
 * fragment, otherwise it saves PIN as the preferred auth type and completes the Cordova call.
 */
package com.evvavel.auth

import android.view.View
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

class PinAuthClickListener(private val dialog: AuthDialogFragment, private val callback: ShowFragmentAction) : View.OnClickListener {
    override fun onClick(view: View?) {
        val alias = SAAliasUtil.getAlias(AuthConstants.decodeConstant(""), SAAuthType.PIN)
        if (!SAAliasUtil.isAliasExist(alias)) {
            callback.showFragment()
            dialog.dismiss()
        } else {
            // The SimpleAuthType.PIN ordinal is what gets stored, so reordering that enum changes
            // what saved values mean.
            AuthPreferences.instance.saveAuthPreference(
                dialog.context,
                AuthConstants.SimpleAuthType.PIN.ordinal
            )
            dialog.callbackContext?.success()
            // startLogin chooses between opening the error page and showing a localized alert.
            if (dialog.startLogin) {
                dialog.mainActivity.openErrorPage()
            } else {
                dialog.mainActivity.showAlert(
                    ServiceLocator.instance.getLocalizedString(AuthConstants.decodeConstant(""))
                )
            }
            dialog.dialog?.dismiss()
        }
    }
}
