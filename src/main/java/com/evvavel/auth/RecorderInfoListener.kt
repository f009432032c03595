package com.evvavel.auth

import android.media.MediaRecorder

/**
 * Handles media recording info events from a MediaRecorder, specifically listens for the
 * maximum duration reached event ([MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED]).
 *
 *
 * When the recording reaches its configured maximum duration while recording, this listener:
 * - Clears the recording flag.
 * - Finalizes the recording by invoking [CameraFragment.finishRecording].
 *
 * @param cameraFragment the CameraFragment instance currently managing the recording lifecycle.
 *
 */
internal class RecorderInfoListener(private val cameraFragment: CameraFragment) :
    MediaRecorder.OnInfoListener {
    override fun onInfo(mediaRecorder: MediaRecorder?, what: Int, extra: Int) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            if (cameraFragment.isRecordingVideo) {
                cameraFragment.isRecordingVideo = false
                cameraFragment.finishRecording(false)
            }
        }
    }
}
