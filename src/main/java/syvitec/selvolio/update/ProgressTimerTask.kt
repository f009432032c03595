/*
 * Counts from start up to end minus one, posting each value as an "IAU_progress_bar" Progress
 * message with what 100 to the shared in-app update handler on every timer tick, then cancels
 * itself.
 */
package syvitec.selvolio.update

import android.os.Message
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.Progress
import java.util.TimerTask

class ProgressTimerTask(private val start: Int, private val end: Int) : TimerTask() {

    private val logTag = this.javaClass.simpleName
    private var progress: Int = start

    override fun run() {
        // With start 3 and end 5, the first two ticks post 3 and 4 and the third cancels; if start
        // is at least end, the first tick cancels without posting.
        if (progress < end) {
            sendMessage(100, Progress("IAU_progress_bar", progress.toFloat()))
            progress++
        }
        else {
            this.cancel()
        }

    } // end run

    private fun sendMessage(arg1: Int, obj: Any) {
        val msg = Message()
        msg.what = arg1
        msg.obj = obj
        if (HybridData.inAppUpdateHandler != null)
            HybridData.inAppUpdateHandler!!.sendMessage(msg)
    } // end sendMessage
}
