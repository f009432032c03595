/*
 * Routes the outcome of a simple-auth flow driven by an AuthFragment. Every call first clears the
 * progress dialog and pops back to a decoded back-stack tag, then branches on success and action.
 * REGISTER and CHANGE successes clear a stored flag, open a SimpleAuthCompleteFragment for PIN and
 * record PIN as the chosen type. AUTHENTICATE success hands the parsed message to the plugin
 * callback. Failures close the fragment and show the message in an alert whose follow-up reloads
 * the main activity through PatternResultReloadAction.
 */
package com.evvavel.auth

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.selrilia.global.cn.bank.R
import org.json.JSONObject

class PatternAuthResultHandler(
    val fragment: AuthFragment
) : (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit {

    override fun invoke(
        success: Boolean,
        message: String?,
        error: AuthConstants.SimpleAuthError?,
        action: AuthConstants.SimpleAuthAction
    ) {
        // invoke only forwards here, so the same logic runs when onAuthResult is called directly.
        onAuthResult(success, message, error, action)
    }

    fun onAuthResult(
        success: Boolean,
        message: String?,
        error: AuthConstants.SimpleAuthError?,
        action: AuthConstants.SimpleAuthAction
    ) {
        fragment.mainActivity.dismissProgressDialog()
        val fragmentManager = fragment.fragmentManager
        // popBackStackImmediate runs synchronously and removes the tagged entry and everything
        // above it, so the transactions below start from a settled stack; a null fragmentManager
        // skips it.
        fragmentManager?.popBackStackImmediate(AuthConstants.decryptString(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)

        if (success) {
            when (action) {
                AuthConstants.SimpleAuthAction.REGISTER -> {
                    // Writes false to a decoded boolean in a private preferences file; a detached
                    // fragment has no activity, and then the write is skipped.
                    fragment.activity
                        ?.getSharedPreferences(ErrorStrings.decryptString(""), Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putBoolean(AuthConstants.decryptString(""), false)
                        ?.apply()

                    // navigate to the done screen
                    val nextFragment = SimpleAuthCompleteFragment(
                        AuthConstants.SimpleAuthType.PIN,
                        AuthConstants.SimpleAuthAction.REGISTER
                    )
                    // Without a fragmentManager no transaction is built and the complete screen is
                    // not shown, yet the preference below is still saved.
                    val transaction = fragment.fragmentManager?.beginTransaction()
                    transaction?.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                    transaction?.addToBackStack(ErrorStrings.decryptString(""))
                    transaction?.replace(
                        R.id.simpleauthfragment_container, nextFragment,
                        AuthConstants.decryptString("")
                    )?.commit()

                    AuthPreferences.instance.saveAuthPreference(
                        fragment.context,
                        AuthConstants.SimpleAuthType.PIN.ordinal
                    )
                }
                AuthConstants.SimpleAuthAction.AUTHENTICATE -> {
                    // dismiss, then hand the result to the plugin callback
                    fragment.dismiss()
                    // The message must hold JSON object text here; the fragment is dismissed
                    // before the callback receives it.
                    val resultJson = JSONObject(message)
                    fragment.callbackContext?.success(resultJson)
                }
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    fragment.activity
                        ?.getSharedPreferences(ErrorStrings.decryptString(""), Context.MODE_PRIVATE)
                        ?.edit()
                        ?.putBoolean(AuthConstants.decryptString(""), false)
                        ?.apply()

                    // navigate to the done screen
                    val nextFragment = SimpleAuthCompleteFragment(
                        AuthConstants.SimpleAuthType.PIN,
                        AuthConstants.SimpleAuthAction.CHANGE
                    )
                    val transaction = fragment.fragmentManager?.beginTransaction()
                    transaction?.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
                    transaction?.addToBackStack(ErrorStrings.decryptString(""))
                    transaction?.replace(
                            R.id.simpleauthfragment_container, nextFragment,
                            AuthConstants.decryptString("")
                    )?.commit()

                    AuthPreferences.instance.saveAuthPreference(
                        fragment.context,
                        AuthConstants.SimpleAuthType.PIN.ordinal
                    )
                }
                else -> {}
            }
        } else {
            fragment.dismiss()
            when (action) {
                AuthConstants.SimpleAuthAction.REGISTER,
                AuthConstants.SimpleAuthAction.AUTHENTICATE,
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    val mainActivity = fragment.mainActivity
                    // The message must be non-null for these three actions, or the !! throws
                    // before any alert appears.
                    mainActivity.showAlert(message!!, PatternResultReloadAction(this))
                }
                else -> {}
            }
        }
    }
}
