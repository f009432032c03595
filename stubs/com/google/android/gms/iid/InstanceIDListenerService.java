// Stands in for Google Play services' InstanceIDListenerService (play-services-iid), which is not served.
// A plain service whose onTokenRefresh subclasses override; nothing calls it here but the app itself.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
