package com.evvavel.auth

import android.view.View
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

/**
 * Handles clicks on the pattern authentication option.
 *
 * @property dialog The parent dialog containing callback and context access.
 * @property callback Custom action to execute if authentication alias is not found.
 */
internal class AuthButtonClickListener(
    private val dialog: AuthDialogFragment,
    private val callback: ShowPatternRegisterAction,
) : View.OnClickListener {

    override fun onClick(view: View) {
        val alias = SAAliasUtil.getAlias(
            AlertDialogHelper.xorDecode(""), SAAuthType.PATTERN
        )
        if (!SAAliasUtil.isAliasExist(alias)) {
            callback.showAuthFragment()
            dialog.dismiss()
            return
        }
        AuthPreferences.instance.saveAuthPreference(dialog.context, AuthConstants.SimpleAuthType.PATTERN.ordinal)
        dialog.callbackContext?.success()
        if (dialog.startLogin) {
            dialog.mainActivity.openErrorPage()
        } else {
            dialog.mainActivity.showAlert(ServiceLocator.instance.getLocalizedString(RootCheckerRoutine.decryptString("")))
        }
        dialog.dialog?.dismiss()
    }
}
