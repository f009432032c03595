/*
 * Click handler for a fingerprint button in an auth dialog. When fingerprints are enrolled, it
 * puts an AuthFragment set to fingerprint REGISTER into the simpleauth container, adds the
 * transaction to the back stack and dismisses the dialog. Otherwise it shows a localized alert and
 * leaves the dialog open.
 */
package com.evvavel.auth

import android.view.View
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentTransaction
import com.selrilia.global.cn.bank.R

class FingerprintButtonListener(
    private val dialog: AuthDialogFragment,
    private val fingerprintManager: FingerprintManagerCompat,
    private val transaction: FragmentTransaction?
) : android.view.View.OnClickListener {

    override fun onClick(view: View?) {
        if (fingerprintManager.hasEnrolledFingerprints()) {
            val fragment = AuthFragment(
                AuthConstants.SimpleAuthType.FINGERPRINT,
                AuthConstants.SimpleAuthAction.REGISTER
            )

            // With a null transaction, the fragment swap is skipped, but the dialog is still
            // dismissed below.
            transaction?.addToBackStack(AuthConstants.decodeBase64(""))
            transaction?.replace(
                R.id.simpleauthfragment_container,
                fragment,
                TracerDetector.decodeString("")
            )?.commit()

            dialog.dismiss()
        } else {
            dialog.mainActivity.showAlert(
                ServiceLocator.instance.getLocalizedString(AuthConstants.decodeBase64(""))
            )
        }
    }
}
