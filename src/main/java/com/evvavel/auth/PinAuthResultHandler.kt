/*
 * Routes a PIN simple-auth result on an AuthFragment after closing the progress dialog and the
 * fragment. REGISTER and CHANGE successes open a PIN SimpleAuthCompleteFragment and record PIN as
 * the type. AUTHENTICATE success passes the message to the plugin callback. A failed
 * authentication keeps a persisted count that locks out at five. Other failures show an alert
 * whose follow-up reloads or resets.
 */
package com.evvavel.auth

import android.content.Context
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

/** 인증 결과에 따른 분기 처리 콜백 */
class PinAuthResultHandler(@JvmField val fragment: AuthFragment):
    Function4<Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction, Unit> {
    override fun invoke(
        success: Boolean,
        message: String?,
        errorMessage: AuthConstants.SimpleAuthError?,
        action: AuthConstants.SimpleAuthAction
    ) {
        fragment.mainActivity.dismissProgressDialog()
        fragment.dismiss()
        if (success) {
            when (action) {
                AuthConstants.SimpleAuthAction.REGISTER -> {
                    val authCompleteFragment = SimpleAuthCompleteFragment(AuthConstants.SimpleAuthType.PIN, AuthConstants.SimpleAuthAction.REGISTER)
                    // run only executes when a fragmentManager exists; the preference below is
                    // saved either way.
                    fragment.fragmentManager?.beginTransaction()?.run {
                        setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                        addToBackStack(StringDecoder.decode(""))
                        replace(R.id.simpleauthfragment_container, authCompleteFragment, RootCheckerRoutine.decode(""))
                        commit()
                    }

                    AuthPreferences.instance.saveAuthPreference(fragment.context, AuthConstants.SimpleAuthType.PIN.ordinal)
                }
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    val authCompleteFragment = SimpleAuthCompleteFragment(AuthConstants.SimpleAuthType.PIN, AuthConstants.SimpleAuthAction.CHANGE)
                    fragment.fragmentManager?.beginTransaction()?.run {
                        setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                        addToBackStack(StringDecoder.decode(""))
                        replace(R.id.simpleauthfragment_container, authCompleteFragment, RootCheckerRoutine.decode(""))
                        commit()
                    }

                    AuthPreferences.instance.saveAuthPreference(fragment.context, AuthConstants.SimpleAuthType.PIN.ordinal)
                }
                AuthConstants.SimpleAuthAction.AUTHENTICATE -> {
                    // Writes 0 under the same preference file and key that failed authentications
                    // below store retryCount in, so later failures count from the start.
                    fragment.activity?.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)?.edit()?.putInt(RootCheckerRoutine.decode(""), 0)?.apply()

                    // Nothing is sent when callbackContext is null; the method ends here either
                    // way.
                    fragment.callbackContext?.success(message) ?: return
                }
                else -> {}
            }
        } else {
            when(action) {
                AuthConstants.SimpleAuthAction.REGISTER -> {
                    // The fragment was already dismissed above; the alert's follow-up reloads
                    // through PinResultReloadAction.
                    fragment.dismiss()
                    fragment.mainActivity.showAlert(message!!, PinResultReloadAction(this))
                }

                AuthConstants.SimpleAuthAction.AUTHENTICATE -> {
                    fragment.mainActivity.dismissProgressDialog()
                    // Only AUTH_FAILED counts toward the limit; other errors show the message with
                    // SessionResetAction.
                    if (errorMessage == AuthConstants.SimpleAuthError.AUTH_FAILED) {
                        // The count is persisted right after it increases, so it outlives this
                        // fragment.
                        fragment.retryCount++
                        fragment.activity?.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)?.edit()?.putInt(
                            RootCheckerRoutine.decode(""), fragment.retryCount)?.apply()

                        // With retryCount at 3, a failure makes it 4 and shows the count; at 4,
                        // the fifth failure reaches 5 and takes the reset branch.
                        if (fragment.retryCount < 5) {
                            // The count and a decoded suffix are joined and put into a localized
                            // format string.
                            val msg = String.format(ServiceLocator.instance.getLocalizedString(StringDecoder.decode("")), "${fragment.retryCount}${RootCheckerRoutine.decode("")}")
                            fragment.mainActivity.showAlert(msg)
                        } else {
                            // The first write sets an int to 0 and the second sets a boolean to
                            // true; each edit is applied separately.
                            fragment.activity?.getSharedPreferences(RootCheckerRoutine.decode(""), Context.MODE_PRIVATE)?.edit()?.putInt(StringDecoder.decode(""), 0)?.apply()
                            fragment.activity?.getSharedPreferences(RootCheckerRoutine.decode(""), Context.MODE_PRIVATE)?.edit()?.putBoolean(StringDecoder.decode(""), true)?.apply()

                            // Deletes the alias the SDK returns for a decoded name and the PIN
                            // type.
                            SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(RootCheckerRoutine.decode(""), SAAuthType.PIN))

                            fragment.mainActivity.showAlert(ServiceLocator.instance.getLocalizedString(StringDecoder.decode("")), ResetAuthAction(this))
                        }
                    } else {
                        fragment.mainActivity.showAlert(message!!, SessionResetAction(this))
                    }
                }

                AuthConstants.SimpleAuthAction.CHANGE -> {
                    fragment.dismiss()
                    fragment.mainActivity.showAlert(message!!, PinResultReloadAction(this))
                }
                else -> {}
            }
        }
    }
}
