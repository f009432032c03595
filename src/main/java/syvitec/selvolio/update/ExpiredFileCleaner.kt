/*
 * Deletes files whose timestamps in the shared security resource map are older than a configured
 * limit, run as a TimerTask; it first collects expired entries into a separate map, then deletes
 * each file and drops its entry only when deletion succeeds.
 */
package syvitec.selvolio.update

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.utility.Log
import java.io.File
import java.util.Calendar
import java.util.HashMap

class ExpiredFileCleaner : java.util.TimerTask() {

    private val logTag = javaClass.simpleName
    override fun run() {
        if (HybridData.securityResourceData != null) {
            val expiredTimer = HashMap<String, Long>()
            // Each index is resolved against a fresh snapshot of the map
            (0 until HybridData.securityResourceData!!.toList().size).asSequence()
                .map { HybridData.securityResourceData!!.toList()[it] }
                .forEach { (path, timer) ->
                    val now = Calendar.getInstance().timeInMillis
                    // Age is compared in whole seconds with truncating division; for example, an
                    // entry 90,500 ms old gives 90 and expires only if the limit is below 90.
                    if ((now - timer) / 1000 > HybridConfig.securityTimerLimit) {
                        expiredTimer[path] = timer
                    }
                }
            (0 until expiredTimer.toList().size).asSequence()
                .map { expiredTimer.toList()[it] }
                .forEach { (path, _) ->
                    val isDelete = File(path).delete()
                    if (isDelete) {
                        Log.d(logTag, "$@@@@  ${path} is  gone  @@@@@@@")
                        // A file that cannot be deleted keeps its entry, so it is retried on the
                        // next run.
                        HybridData.securityResourceData!!.remove(path)
                    }
                }
        }
    }
}
