/*
 * Click listener that closes the camera fragment on any click.
 */
package com.evvavel.auth

import android.view.View

class ButtonClickListener2(val frag: CameraFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        frag.closeFragment()
    }
}
