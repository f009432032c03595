/*
 * Forwards any click to the host's cancel, whichever view was clicked.
 */
package com.evvavel.auth

import android.view.View

internal class ForwardingClickListener(private val keypadHost: BackKeyHost) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        keypadHost.cancel()
    }
}
