/*
 * A tap turns on the flash of the given EkycCameraFragment first and then asks it to lock focus.
 */
package com.evvavel.auth

import android.view.View

class CaptureClickListener(
    val controller: EkycCameraFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        EkycCameraFragment.setFlashEnabled(controller, true)
        EkycCameraFragment.invokeLockFocus(controller)
    }
}
