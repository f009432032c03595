package com.evvavel.auth

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class SimpleAuthResultCallback(val fragment: AuthFragment) : (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit {
    override fun invoke(p1: Boolean, p2: String?, p3: AuthConstants.SimpleAuthError?, p4: AuthConstants.SimpleAuthAction) {
        fragment.mainActivity.dismissProgressDialog()
        fragment.fragmentManager?.popBackStackImmediate(RootCheckerRoutine.decode(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (p1) {
            // Authentication Success Handling:
            when(p4) {
                AuthConstants.SimpleAuthAction.AUTHENTICATE -> {
                    fragment.dismiss()
                    fragment.callbackContext?.success(p2)
                }

                AuthConstants.SimpleAuthAction.REGISTER,
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    val forceNormalSharedPreferences = fragment.activity?.getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE)
                    val forceSimpleEditor = forceNormalSharedPreferences?.edit()?.putBoolean(RootCheckerRoutine.decode(""), false)
                    forceSimpleEditor?.apply()
                    val authFragment = SimpleAuthCompleteFragment(AuthConstants.SimpleAuthType.PIN, p4)
                    fragment.fragmentManager?.beginTransaction()
                        ?.setCustomAnimations(R.anim.fade_in_fragment,
                            R.anim.fade_out_fragment)
                        ?.addToBackStack(StringDecoder.decode(""))
                        ?.replace(R.id.simpleauthfragment_container, authFragment, RootCheckerRoutine.decode(""))?.commit()
                    AuthPreferences.saveAuthPreference(fragment.context, AuthConstants.SimpleAuthType.PIN.ordinal)
                }

                else -> {}
            }
        } else {
            // Authentication Fail Handling:
            fragment.dismiss()
            when(p4) {
                AuthConstants.SimpleAuthAction.REGISTER,
                AuthConstants.SimpleAuthAction.AUTHENTICATE,
                AuthConstants.SimpleAuthAction.CHANGE -> {
                    fragment.mainActivity.showAlert(p2!!, RefreshViewAction(this))
                }

                else -> {}
            }
        }
    }
}
