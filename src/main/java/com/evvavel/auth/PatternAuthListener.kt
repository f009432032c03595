/*
 * Handles a finished pattern on the fragment's lock view and rejects patterns shorter than four
 * dots. CHANGE and REGISTER need two matching entries: the first is stored on the fragment, and
 * the second is compared to it as a string before startAuthFlow runs with the fragment's callback.
 * AUTHENTICATE sends one entry straight to startAuthTask with an AuthResultHandler. All state
 * lives on the fragment: patternText holds the first entry, dismissed marks that it was taken, and
 * retryCount counts mismatched confirmations up to five.
 */
package com.evvavel.auth

import com.andrognito.patternlockview.PatternLockView
import com.andrognito.patternlockview.listener.PatternLockViewListener
import com.andrognito.patternlockview.utils.PatternLockUtils
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.view.I18nTextView
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

class PatternAuthListener(val fragment: PatternPadFragment) : PatternLockViewListener {

    /**
     * Only onComplete acts; start, progress and cleared events are ignored.
     */
    override fun onStarted() {
    }

    override fun onProgress(progressPattern: List<PatternLockView.Dot>) {
    }

    override fun onComplete(pattern: List<PatternLockView.Dot>) {
        // The length check runs before the action branch, so a three-dot pattern only shows the
        // error text and leaves the stored entry and the retry count as they were.
        if (pattern.size < 4) {
            (fragment.requireView().findViewById(R.id.pattern_error_text) as I18nTextView).text = String.format(
                ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")),
                AuthErrors.decode(""),
            )
            return
        }

        // The first entry is stored; the second entry must match it before the auth call is made.
        when (fragment.authAction) {
            AuthConstants.SimpleAuthAction.CHANGE -> {
                // dismissed serves as the first-entry-taken flag: false means this pattern is the
                // first of the pair, and true means it is the confirmation.
                if (!fragment.dismissed) {
                    // The pattern is turned into a string against the view's dot layout, so the
                    // later entry can be checked with plain string equality.
                    fragment.patternText = PatternLockUtils.patternToString(
                        fragment.requireView().findViewById(R.id.pattern_view),
                        pattern,
                    )
                    (fragment.requireView().findViewById(R.id.pattern_error_text) as I18nTextView).text = ServiceLocator.instance.getLocalizedString(AuthErrors.decode(""))
                    fragment.dismissed = true
                    fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
                } else if (fragment.patternText == PatternLockUtils.patternToString(fragment.requireView().findViewById(R.id.pattern_view), pattern)) {
                    // The progress dialog is shown and the grid cleared before the flow starts;
                    // the stored first entry, equal to the second here, is what gets sent.
                    fragment.hostActivity.showProgressDialog()

                    fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
                    AuthPreferences.instance.startAuthFlow(
                        fragment.context,
                        fragment.patternText,
                        SAAuthType.PATTERN,
                        fragment.authAction,
                        fragment.authCallback,
                    )
                } else {
                    // retryCount rises on each mismatch and is not reset in this listener;
                    // patternText and dismissed stay set, so later entries are still checked
                    // against the first one. Here the message shows the count so far, e.g. 2 after
                    // the second mismatch.
                    fragment.retryCount++
                    if (fragment.retryCount < 5) {
                        (fragment.requireView().findViewById(R.id.pattern_error_text) as I18nTextView).text = String.format(ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")), fragment.retryCount.toString() + AuthErrors.decode(""))
                        fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
                    } else {
                        // On the fifth mismatch the confirm dialog is shown with a ReloadLambda,
                        // and the grid is not cleared.
                        fragment.hostActivity.showConfirmDialog(
                            ServiceLocator.instance.getLocalizedString(AuthErrors.decode("")),
                            ReloadLambda(this),
                        )
                    }
                }
            }
            AuthConstants.SimpleAuthAction.AUTHENTICATE -> {
                // Unlike the two-entry branches, the result goes to an AuthResultHandler built
                // around this listener, not to fragment.authCallback.
                val callback = AuthResultHandler(this)
                fragment.hostActivity.showProgressDialog()

                // A single entry is sent directly, with no confirmation step and no retry
                // counting.
                AuthPreferences.instance.startAuthTask(
                    fragment.context,
                    PatternLockUtils.patternToString(
                        fragment.requireView().findViewById(R.id.pattern_view),
                        pattern,
                    ),
                    SAAuthType.PATTERN,
                    fragment.authAction,
                    callback,
                )
            }
            AuthConstants.SimpleAuthAction.REGISTER -> {
                if (!fragment.dismissed) {
                    fragment.patternText = PatternLockUtils.patternToString(
                        fragment.requireView().findViewById(R.id.pattern_view),
                        pattern,
                    )
                    (fragment.requireView().findViewById(R.id.pattern_error_text) as I18nTextView).text = ServiceLocator.instance.getLocalizedString(AuthErrors.decode(""))
                    fragment.dismissed = true
                    fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
                } else if (fragment.patternText == PatternLockUtils.patternToString(fragment.requireView().findViewById(R.id.pattern_view), pattern)) {
                    fragment.hostActivity.showProgressDialog()

                    fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
                    AuthPreferences.instance.startAuthFlow(
                        fragment.context,
                        fragment.patternText,
                        SAAuthType.PATTERN,
                        fragment.authAction,
                        fragment.authCallback,
                    )
                } else {
                    // Counting works as in CHANGE, but the message shows attempts left: after two
                    // mismatches it shows 5 - 2 = 3.
                    fragment.retryCount++
                    if (fragment.retryCount < 5) {
                        (fragment.requireView().findViewById(R.id.pattern_error_text) as I18nTextView).text = String.format(ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")), (5 - fragment.retryCount).toString() + AuthErrors.decode(""))
                        fragment.requireView().findViewById<PatternLockView>(R.id.pattern_view).clearPattern()
                    } else {
                        // On the fifth mismatch this branch offers a ResetSessionLambda rather
                        // than a reload.
                        fragment.hostActivity.showConfirmDialog(
                            ServiceLocator.instance.getLocalizedString(AuthErrors.decode("")),
                            ResetSessionLambda(this),
                        )
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onCleared() {
    }
}
