/*
 * While authenticating or changing, closing asks for confirmation with ResetSessionAction as the
 * follow-up; any other action dismisses the fragment at once.
 */
package com.evvavel.auth

import android.view.View

class PatternCloseClickListener(val host: AuthFragment) : View.OnClickListener {

  override fun onClick(v: View?) {
    if (host.authAction == AuthConstants.SimpleAuthAction.AUTHENTICATE || host.authAction == AuthConstants.SimpleAuthAction.CHANGE) {
      host.mainActivity.showConfirmDialog(ServiceLocator.getLocalizedString(TracerDetector.decodeString("")), ResetSessionAction(this))
    } else {
      host.dismiss()
    }
  }
}
