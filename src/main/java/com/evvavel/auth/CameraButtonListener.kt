/*
 * Click listener that hands every tap to invokeCloseFragment for its camera fragment.
 */
package com.evvavel.auth

import android.view.View

class CameraButtonListener(private val cameraFragment: CameraFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        invokeCloseFragment(cameraFragment)
    }
}
