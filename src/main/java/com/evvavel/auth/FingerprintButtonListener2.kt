/*
 * Handles a click in AuthDialogFragment. If fingerprints are enrolled, it puts an AuthFragment for
 * fingerprint registration into the auth container and closes the dialog. Otherwise it shows a
 * localized alert and leaves the dialog open.
 */
package com.evvavel.auth

import android.view.View
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.FragmentTransaction
import com.selrilia.global.cn.bank.R

class FingerprintButtonListener2(@JvmField val dialog: AuthDialogFragment, @JvmField val fingerprintManager: FingerprintManagerCompat, @JvmField val transaction: FragmentTransaction?): View.OnClickListener {
    override fun onClick(v: View?) {
        if (fingerprintManager.hasEnrolledFingerprints()) {
            val fragment = AuthFragment(AuthConstants.SimpleAuthType.FINGERPRINT, AuthConstants.SimpleAuthAction.REGISTER)

            // The back-stack entry must be added before commit so that back returns to the
            // previous content. A null transaction skips both steps, but the dialog is still
            // dismissed.
            transaction?.addToBackStack(AuthConstants.decode(""))
            transaction?.replace(R.id.simpleauthfragment_container, fragment, AuthConstants.decode(""))?.commit()

            dialog.dismiss()
        } else {
            dialog.mainActivity.showAlert(ServiceLocator.instance.getLocalizedString(AuthConstants.decode("")))
        }
    }
}
