/*
 * Once the camera capture session is configured, stores it on the fragment and stops the
 * background thread before recording starts.
 */
package com.evvavel.auth

import android.hardware.camera2.CameraCaptureSession

class CaptureSessionStateCallback (@JvmField val fragment: CameraFragment) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        CameraFragment.setCaptureSession(this.fragment, cameraCaptureSession)
        CameraFragment.stopBackgroundThread(this.fragment)

        // Recording starts on the UI thread; with no attached activity, nothing runs.
        this.fragment.activity?.runOnUiThread(RecordingStarter(this))
    }

    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
    }
}
