/*
 * Receives the outcome of a pattern authentication and decides whether it is a counted failure or
 * should be passed on unchanged to the fragment's authCallback. A failed result whose message is
 * JSON with a matching code increments a retry count on the host fragment and stores it in shared
 * preferences. It then either shows the error runnable or, from the fifth counted failure on,
 * shows a final alert. Any other result, including a message that is not valid JSON, resets the
 * stored count to 0 before being forwarded.
 */
package com.evvavel.auth

import android.content.Context
import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthError
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import org.json.JSONException
import org.json.JSONObject

/**
 * Being a Function4, an instance can be handed over directly as the four-argument result lambda;
 * invoke only delegates.
 */
class AuthResultHandler(
    val host: PatternAuthListener
) : Function4<Boolean, String?, SimpleAuthError?, SimpleAuthAction, Unit> {

    override fun invoke(
        success: Boolean,
        message: String?,
        error: SimpleAuthError?,
        action: SimpleAuthAction
    ) {
        handleAuthResult(success, message, error, action)
    }

    fun handleAuthResult(success: Boolean, message: String?, error: SimpleAuthError?, action: SimpleAuthAction) {
        try {
            // The JSON checks run only when success is false, because && stops at the first false
            // operand; a non-object message or a missing key throws JSONException and ends in the
            // catch below.
            if (!success && JSONObject(message).has(AlertDialogHelper.xorDecode("")) && JSONObject(message).getString(AuthConstants.decode("")) == AlertDialogHelper.xorDecode("")) {
                host.fragment.hostActivity.dismissProgressDialog()
                // The count lives on the fragment and is copied to preferences, so it outlives
                // this handler; for example 3 becomes 4, and 4 < 5 shows the error again.
                host.fragment.retryCount++
                host.fragment.activity?.getSharedPreferences(AuthConstants.decode(""), Context.MODE_PRIVATE)
                    ?.edit()?.putInt(AlertDialogHelper.xorDecode(""), host.fragment.retryCount)?.apply()
                // When 4 is incremented to 5, this check fails and the lockout branch below runs
                // instead.
                if (host.fragment.retryCount < 5) {
                    host.fragment.activity?.runOnUiThread(PatternErrorRunnable(this))
                } else {
                    // Only an AUTHENTICATE action resets the stored count, sets a stored flag and
                    // deletes the pattern alias before its alert; other actions keep the count and
                    // offer a reload.
                    if (action == SimpleAuthAction.AUTHENTICATE) {
                        host.fragment.activity?.getSharedPreferences(AuthConstants.decode(""), Context.MODE_PRIVATE)
                            ?.edit()?.putInt(AlertDialogHelper.xorDecode(""), 0)?.apply()
                        host.fragment.activity?.getSharedPreferences(AuthConstants.decode(""), Context.MODE_PRIVATE)
                            ?.edit()?.putBoolean(AlertDialogHelper.xorDecode(""), true)?.apply()
                        val clearCallback = ClearSessionAction(this)
                        SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(AuthConstants.decode(""), SAAuthType.PATTERN))
                        host.fragment.hostActivity.showAlert(ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode("")), clearCallback)
                    } else {
                        val reloadCallback = ReloadAction(this)
                        host.fragment.hostActivity.showAlert(ServiceLocator.instance.getLocalizedString(AuthConstants.decode("")), reloadCallback)
                    }
                }
            } else {
                // Reached for successes and for failures without the matching code, so each such
                // result clears the stored count.
                host.fragment.activity?.getSharedPreferences(AlertDialogHelper.xorDecode(""), Context.MODE_PRIVATE)
                    ?.edit()?.putInt(AuthConstants.decode(""), 0)?.apply()
                host.fragment.authCallback.invoke(success, message, error, action)
            }
        } catch (jsonException: JSONException) {
            host.fragment.activity?.getSharedPreferences(AlertDialogHelper.xorDecode(""), Context.MODE_PRIVATE)
                ?.edit()?.putInt(AuthConstants.decode(""), 0)?.apply()
            host.fragment.authCallback.invoke(success, message, error, action)
        }
    }
}
