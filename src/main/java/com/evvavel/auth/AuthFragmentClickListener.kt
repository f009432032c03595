/*
 * Handles a click by swapping the host auth screen for a fingerprint screen that carries over the
 * host's auth action and the same result callback, so the fingerprint flow reports results to
 * whoever created this listener.
 */
package com.evvavel.auth

import android.view.View
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

internal class AuthFragmentClickListener(private val host: AuthFragment,
                                         private val callback:(
                                             Boolean,
                                             String?,
                                             AuthConstants.SimpleAuthError?,
                                             AuthConstants.SimpleAuthAction
                                         ) -> Unit) : View.OnClickListener {
                                             /**
                                              * A new fragment is built on every click, and the
                                              * clicked view is ignored, so any view using this
                                              * listener triggers the same swap.
                                              */
                                             override fun onClick(view: View?) {
                                                 val newFragment = FingerprintAuthFragment(host.authAction, callback)
                                                 host.replaceFragment(newFragment, RootCheckerRoutine.decryptString(""))
                                             }
                                         }
