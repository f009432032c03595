/*
 * Stores a configured capture session on the camera fragment and then stops its background thread;
 * a failed configuration changes nothing.
 */
package com.evvavel.auth

import android.hardware.camera2.CameraCaptureSession

class CaptureSessionCallback(private val cameraFragment: CameraFragment) : CameraCaptureSession.StateCallback() {

    override fun onConfigured(session: CameraCaptureSession) {
        setCaptureSession(cameraFragment, session)
        cameraFragment.stopBackgroundThread()
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {}
}
