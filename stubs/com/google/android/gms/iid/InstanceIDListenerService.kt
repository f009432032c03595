// Stands in for Google Play services' InstanceIDListenerService (play-services-iid), which is not
// served: a plain service whose onTokenRefresh subclasses override.
package com.google.android.gms.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class InstanceIDListenerService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
