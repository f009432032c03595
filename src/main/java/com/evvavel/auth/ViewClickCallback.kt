/*
 * A callback interface with one method for view clicks, implemented by listeners such as
 * ErrorCallbackClickListener.
 */
package com.evvavel.auth

import android.view.View

interface ViewClickCallback {

    fun onViewClick(view: View)
}
