/*
 * Starts a countdown with one-second ticks, then flags the fragment as recording and starts its
 * media recorder if there is one.
 */
package com.evvavel.auth

class RecordingStarter(
    val host: CaptureSessionStateCallback
) : Runnable {
    val screen: CaptureSessionStateCallback get() = host

    override fun run() {
        // A recordTime of 10 gives 10*1000+1000 = 11000 ms.
        RetryCountdownTimer(
            /* task = */ this,
            /* millis = */ (host.fragment.recordTime * 1000 + 1000).toLong(),
            /* interval = */ 1000L
        ).start()
        host.fragment.isRecordingVideo = true
        host.fragment.mediaRecorder?.start()
    }
}
