package com.evvavel.auth

internal class RecordingStarter(
    val host: CaptureSessionStateCallback
) : Runnable {

    override fun run() {
        RetryCountdownTimer(
            /* task = */ this,
            /* millis = */ (host.fragment.recordTime * 1000 + 1000).toLong(),
            /* interval = */ 1000L
        ).start()
        host.fragment.setRecordingVideo(true)
        host.fragment.mediaRecorder?.start()
    }
}
