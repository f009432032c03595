/*
 * Once a camera capture completes, it tells the owning camera fragment to unlock focus; other
 * capture events keep the base callback behaviour.
 */
package com.evvavel.auth

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

internal class CaptureCompletedCallback(
    private val owner: EkycCameraFragment
) : CameraCaptureSession.CaptureCallback() {

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        owner.unlockFocus()
    }
}
