/*
 * Runs as a timer task and, each time it fires, evaluates expireFunction as JavaScript in the
 * WebView on the main thread.
 */
package selvolio.plugin.misc

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.TimerTask

class TimerExecutor(private val webview: WebView?, private val expireFunction: String?) : TimerTask() {
    private val TAG = this.javaClass.simpleName

    override fun run() {
        // Timer tasks run on the timer's own thread, but WebView calls belong on the main thread,
        // so the call is posted there.
        Handler(Looper.getMainLooper()).post {
            // A null webview skips the call, while a null expireFunction is interpolated as the
            // text "null".
            webview?.loadUrl("javascript:$expireFunction")
        }
    }
}
