/*
 * Creates plain threads that set their own OS scheduling priority before running the given task.
 */
package syvitec.selvolio.utility

import android.os.Process
import java.util.concurrent.ThreadFactory

class PriorityThreadFactory(private val mThreadPriority: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val wrapperRunnable = Runnable {
            // Set inside the new thread because setThreadPriority changes the calling thread; a
            // failure is only printed and the task still runs.
            try {
                Process.setThreadPriority(mThreadPriority)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            runnable.run()
        }
        return Thread(wrapperRunnable)
    }
}
