/*
 * Posts each submitted task to a main-looper Handler so it runs on the main thread.
 */
package syvitec.selvolio.utility

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class MainThreadExecutor : Executor {
    private val handler: Handler = Handler(Looper.getMainLooper())

    override fun execute(runnable: Runnable)  {
        handler.post(runnable)
    }
}
