// Stands in for Google Play services' InstanceIDListenerService (play-services-iid), which is not
// served: a service that Play services starts with the InstanceID action when the app's token is to
// be refreshed; such a start is handed to onTokenRefresh, which subclasses override.
package com.google.android.gms.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class InstanceIDListenerService : Service() {
    open fun onTokenRefresh() {}

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION) onTokenRefresh()
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val ACTION = "com.google.android.gms.iid.InstanceID"
    }
}
