package syvitec.selvolio.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.utility.Log
import java.io.File

class SelvoLioService: Service() {
    private val TAG = javaClass.simpleName

    override fun onBind(p0: Intent?): IBinder {
        TODO("not implemented")
    }

    // Deletes every file listed in the security resource data
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved!!!")

        // securityResourceData is read on every pass, and each pair's first value is used as
        // a file path. If it returns null, nothing is deleted. A path that fails to delete is
        // skipped without a log line.
        if (HybridData.securityResourceData != null) {
            (0 until HybridData.securityResourceData!!.toList().size).asSequence()
                    .map { HybridData.securityResourceData!!.toList()[it] }
                    .forEach {
                        if (File(it.first).delete()) {
                            Log.d(TAG, "$" + "@@@@  " + it.first + " is  gone  @@@@@@@")
                        }
                    }
        }

    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy!!!")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after its process is killed, so it
        // keeps running to receive onTaskRemoved.
        return Service.START_STICKY
    }

}
