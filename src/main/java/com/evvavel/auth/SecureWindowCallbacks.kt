/*
 * Sets FLAG_SECURE on the window of each activity created while these callbacks are registered,
 * which keeps its content out of screenshots and non-secure displays; all other lifecycle events
 * are left empty.
 */
package com.evvavel.auth

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager

class SecureWindowCallbacks : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val window = activity.window
        val value = WindowManager.LayoutParams.FLAG_SECURE
        // Passing the flag as both value and mask sets only that bit.
        window.setFlags(value, value)
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
