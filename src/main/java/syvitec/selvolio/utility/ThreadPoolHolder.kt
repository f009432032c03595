/*
 * Holds a fixed-size pool of background-priority worker threads whose waiting tasks go into an
 * unbounded queue.
 */
package syvitec.selvolio.utility

import android.os.Process
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPoolHolder(numberOfThread: Int) {
    private val cpuCount: Int = Runtime.getRuntime().availableProcessors()
    private val mainThreadExecutor: Executor = MainThreadExecutor()
    /**
     * Core and max sizes are equal, so the pool never exceeds numberOfThread threads; extra tasks
     * queue without limit, and the 60-second keep-alive only applies if core threads are allowed
     * to time out.
     */
    var threadPool: ThreadPoolExecutor = ThreadPoolExecutor(
        numberOfThread, //Core Thread Count
        numberOfThread, //Max Thread Count
        60L,                                //Keep Alive Time
        TimeUnit.SECONDS,                   //Time Unit
        LinkedBlockingQueue(),      //Waiting Queue
        PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND)
    )
}
