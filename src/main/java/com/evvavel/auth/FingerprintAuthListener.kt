/*
 * Handles SimpleAuth fingerprint callbacks for a FingerprintAuthFragment, reading and changing its
 * retryCount, authAction, authManager and host activity. Every failure and cancellation first
 * dismisses the progress dialog. Failures are then matched against decoded message strings to pick
 * one of three outcomes: a confirm dialog, a cancel-and-alert, or counting the attempt. For
 * AUTHENTICATE actions the count is kept in shared preferences, and reaching five resets it, sets
 * a stored flag and deletes the fingerprint alias. Success clears the stored count and forwards
 * the data to startFingerprintAuth.
 */
package com.evvavel.auth

import android.content.Context
import android.view.View
import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.view.I18nTextView
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.simpleauth_connector.listener.SAAuthKeyListener
import syvitec.selvolio.utility.Log

/**
 * `FingerprintAuthListener` is a class that implements the SimpleAuth SDK's `SAAuthKeyListener` interface.
 * This listener handles the callbacks for fingerprint authentication, including success, failure, and cancellation.
 */
class FingerprintAuthListener(val fragment: FingerprintAuthFragment) : SAAuthKeyListener {
    /**
     * Called when the fingerprint authentication is cancelled.
     *
     * @param message Additional information about the cancellation.
     */
    override fun onCancel(message: String?) {
        // A cancel only dismisses the progress dialog and leaves the retry counter untouched.
        fragment.mainActivity.dismissProgressDialog()
    }

    /**
     * Called when the fingerprint authentication fails.
     *
     * @param message Additional information about the failure.
     */
    override fun onFail(message: String?) {
        fragment.mainActivity.dismissProgressDialog()
        // The first branch whose decoded string equals message runs; a message that matches none,
        // including null, leaves only the dismissed dialog.
        when (message) {
            SimpleAuthStrings.decode("") -> {
                val dialogCallback = DialogLambda(this)
                fragment.mainActivity.showConfirmDialog(
                    ServiceLocator.instance.getLocalizedString(SimpleAuthStrings.decode("")),
                    dialogCallback
                )
                // The back stacks are popped in the same pass that shows the dialog, so the pop
                // does not wait for the user's answer.
                fragment.popBackStacks()
            }
            SimpleAuthStrings.decode("") -> {
                // This branch cancels, pops and alerts only while fewer than five failures have
                // been counted; at five or more it does nothing.
                if (fragment.retryCount < 5) {
                    fragment.authManager.cancelAuthentication()
                    fragment.popBackStacks()
                    fragment.mainActivity.showAlert(
                        ServiceLocator.instance.getLocalizedString(SimpleAuthStrings.decode(""))
                    )
                }
            }
            SimpleAuthStrings.decode("") -> {
                val errorView = fragment.requireView().findViewById<I18nTextView>(R.id.fingerprint_error_text)
                errorView.visibility = View.VISIBLE
                // The counter is incremented before the limit check, so a count of 4 becomes 5
                // here and takes the else branch, making the fifth failure the lockout.
                fragment.retryCount++
                Log.d(fragment.className, SimpleAuthStrings.decode("") + fragment.retryCount)
                if (fragment.retryCount < 5) {
                    if (fragment.authAction == SimpleAuthAction.AUTHENTICATE) {
                        // The running count is persisted only for AUTHENTICATE, so other actions
                        // keep it only in the fragment's field.
                        fragment.activity?.getSharedPreferences(SimpleAuthStrings.decode(""), Context.MODE_PRIVATE)
                            ?.edit()
                            ?.putInt(SimpleAuthStrings.decode(""), fragment.retryCount)
                            ?.apply()
                    }
                } else {
                    // At the limit the SDK authentication is cancelled before any stored state is
                    // changed.
                    fragment.authManager.cancelAuthentication()
                    if (fragment.authAction == SimpleAuthAction.AUTHENTICATE) {
                        fragment.activity?.getSharedPreferences(SimpleAuthStrings.decode(""), Context.MODE_PRIVATE)
                            ?.edit()
                            ?.putInt(SimpleAuthStrings.decode(""), 0)
                            ?.apply()

                        // Besides zeroing the stored counter, a boolean preference is set to true
                        // to record the lockout.
                        fragment.activity?.getSharedPreferences(SimpleAuthStrings.decode(""), Context.MODE_PRIVATE)
                            ?.edit()
                            ?.putBoolean(SimpleAuthStrings.decode(""), true)
                            ?.apply()

                        val dialogCallback = ResetSessionCallback(this)
                        // The fingerprint alias is deleted before the alert is shown, so it is
                        // gone however the alert ends; ResetSessionCallback is handed to the
                        // alert.
                        SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(SimpleAuthStrings.decode(""), SAAuthType.FINGERPRINT))
                        fragment.mainActivity.showAlert(
                            ServiceLocator.instance.getLocalizedString(SimpleAuthStrings.decode("")),
                            dialogCallback
                        )
                    } else {
                        // Other actions only show an alert with NotifyOwnerLambda, with no
                        // preference change or alias deletion.
                        val dialogCallback = NotifyOwnerLambda(this)
                        fragment.mainActivity.showAlert(
                            ServiceLocator.instance.getLocalizedString(SimpleAuthStrings.decode("")),
                            dialogCallback
                        )
                    }
                }
            }
        }
    }

    /**
     * Called when the fingerprint authentication is successful.
     *
     * @param data The authentication data.
     */
    override fun onAuth(data: String?) {
        // Success zeroes the stored counter for every action, while the fragment's in-memory
        // retryCount is not reset here.
        fragment.activity?.getSharedPreferences(SimpleAuthStrings.decode(""), Context.MODE_PRIVATE)
            ?.edit()
            ?.putInt(SimpleAuthStrings.decode(""), 0)
            ?.apply()

        fragment.startFingerprintAuth(data)
    }
}
