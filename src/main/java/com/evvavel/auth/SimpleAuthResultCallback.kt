/*
 * Handles the outcome of a simple authentication attempt by closing the progress dialog and
 * popping a tagged back-stack entry, then branching on success and action. A successful
 * authentication dismisses the fragment and passes the message to the callback context. A
 * successful registration or change clears a stored flag, shows a PIN completion screen and saves
 * PIN as the chosen auth type. Any failure dismisses the fragment, and for these three actions it
 * also shows an alert.
 */
package com.evvavel.auth

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class SimpleAuthResultCallback(val fragment: AuthFragment) : (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit {
    override fun invoke(success: Boolean, message: String?, error: AuthConstants.SimpleAuthError?, action: AuthConstants.SimpleAuthAction) {
        fragment.mainActivity.dismissProgressDialog()
        // POP_BACK_STACK_INCLUSIVE removes the named entry itself along with everything above it.
        fragment.fragmentManager?.popBackStackImmediate(RootCheckerRoutine.decode(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (success) {
            // Authentication Success Handling:
            when(action) {
                AuthConstants.SimpleAuthAction.AUTHENTICATE -> {
                    fragment.dismiss()
                    fragment.callbackContext?.success(message)
                }

                AuthConstants.SimpleAuthAction.REGISTER,
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    val forceNormalSharedPreferences = fragment.activity?.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)
                    // A null activity makes the chain yield null, so nothing is written; apply
                    // saves asynchronously.
                    val forceSimpleEditor = forceNormalSharedPreferences?.edit()?.putBoolean(RootCheckerRoutine.decode(""), false)
                    forceSimpleEditor?.apply()
                    val authFragment = SimpleAuthCompleteFragment(AuthConstants.SimpleAuthType.PIN, action)
                    // Adding to the back stack lets a later pop restore the container's previous
                    // content.
                    fragment.fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(R.anim.fade_in_fragment,
                            R.anim.fade_out_fragment)
                        ?.addToBackStack(StringDecoder.decode(""))
                        ?.replace(R.id.simpleauthfragment_container, authFragment, RootCheckerRoutine.decode(""))?.commit()
                    // Saved as the enum ordinal, so reordering SimpleAuthType entries changes what
                    // this value means.
                    AuthPreferences.saveAuthPreference(fragment.context, AuthConstants.SimpleAuthType.PIN.ordinal)
                }

                else -> {}
            }
        } else {
            // Authentication Fail Handling:
            fragment.dismiss()
            when(action) {
                AuthConstants.SimpleAuthAction.REGISTER,
                AuthConstants.SimpleAuthAction.AUTHENTICATE,
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    // A failure must carry a non-null message, or the !! assertion throws.
                    fragment.mainActivity.showAlert(message!!, RefreshViewAction(this))
                }

                else -> {}
            }
        }
    }
}
