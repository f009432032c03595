/*
 * Handles the end of the flow started by StartPatternAuthAction, reaching the AuthFragment through
 * host.owner.fragment. The progress dialog is cleared first in both cases. On success the stored
 * auth type may be switched, the container is replaced with a SimpleAuthCompleteFragment and the
 * dialog is dismissed. On failure an alert is the only step.
 */
package com.evvavel.auth

import androidx.fragment.app.FragmentTransaction
import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthError
import com.evvavel.auth.AuthConstants.SimpleAuthType
import com.selrilia.global.cn.bank.R

/**
 * `PatternAuthResultLambda` is a class that implements the `(Boolean, String?, SimpleAuthError?, SimpleAuthAction) -> Unit` function type.
 * It handles the result of an authentication attempt and performs different actions based on whether the attempt succeeded or failed.
 *
 * @property host 'StartPatternAuthAction' 클래스의 인스턴스. 이 참조를 통해 `SimpleAuthCompleteFragment` 표시, 프로그레스 다이얼로그 해제, 얼럿 표시 등의 UI 작업을 수행한다.
 */
internal class PatternAuthResultLambda(private val host: StartPatternAuthAction) :
    Function4<Boolean, String?, SimpleAuthError?, SimpleAuthAction, Unit> {
    /**
     * This function is called when the SimpleAuth process has finished, whether it was successful or not.
     *
     * @param success `true` if the authentication was successful, `false` otherwise.
     * @param data The message shown in an alert when the authentication failed.
     * @param error The error, if the authentication failed.
     * @param action The action that was being performed when the authentication finished.
     */
    override fun invoke(
        success: Boolean,
        data: String?,
        error: SimpleAuthError?,
        action: SimpleAuthAction
    ) {
        host.owner.fragment.mainActivity.dismissProgressDialog()

        // If the authentication was successful, show the done screen.
        if (success) {
            // 저장된 인증 타입이 지문이면 패턴으로 변경합니다.
            if (AuthPreferences.instance.loadAuthPreference(host.owner.fragment.context) == SimpleAuthType.FINGERPRINT.ordinal)
                // Only a stored FINGERPRINT value is changed to PATTERN; any other stored type is
                // left as it is.
                AuthPreferences.instance.saveAuthPreference(host.owner.fragment.context, SimpleAuthType.PATTERN.ordinal)

            // The complete screen is always built as FINGERPRINT with UNREGISTER, whatever action
            // was passed in.
            val authFragment = SimpleAuthCompleteFragment(SimpleAuthType.FINGERPRINT, SimpleAuthAction.UNREGISTER)
            // A null fragmentManager yields no transaction, so the complete screen is skipped but
            // the dialog is still dismissed.
            val transaction: FragmentTransaction? = host.owner.fragment.fragmentManager?.beginTransaction()

            transaction?.setCustomAnimations(
                R.anim.fade_in_fragment,
                R.anim.fade_out_fragment
            )
                ?.addToBackStack(TracerDetector.decode(""))
                ?.replace(R.id.simpleauthfragment_container, authFragment, AlertDialogHelper.decode(""))
                ?.commit()

            // Dismissing after the commit with state loss allowed lets this run even after the
            // activity has saved its state.
            host.owner.fragment.dismissAllowingStateLoss()
        } else {
            // data must be non-null on failure; the alert is shown with no follow-up action
            // passed.
            host.owner.fragment.mainActivity.showAlert(data!!)
        }
    }
}
