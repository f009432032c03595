/*
 * Starts video recording on click, but only when the fragment is not already recording.
 */
package com.evvavel.auth

import android.view.View

class GuardedClickListener(private val cameraFragment: CameraFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (!isRecordingVideo(cameraFragment)) {
            invokeStartRecordingVideo(cameraFragment)
        }
    }
}
