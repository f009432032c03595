/*
 * Drives a camera2 still-capture state machine: each partial and completed result goes to
 * processAeState, which reads the owner's capture state through EkycCameraFragment's static
 * accessors and may advance it. Waiting for autofocus hands off to processAfState, which either
 * takes the picture or asks the owner to run a precapture sequence. Waiting for a lock or for
 * precapture checks the auto-exposure state and moves toward captured, then calls
 * invokeTakePicture. The state lives in the owner and is read fresh on every result.
 */
package com.evvavel.auth

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

class CameraAutoCaptureCallback(val owner: EkycCameraFragment) : CameraCaptureSession.CaptureCallback() {
    private fun processAeState(result: CaptureResult) {
        val currentState = EkycCameraFragment.getCaptureState(owner)
        when (currentState) {
            EkycCameraFragment.getStatePreview() -> return
            EkycCameraFragment.getStateWaitingAf() -> {
                processAfState(result)
                return
            }
            EkycCameraFragment.getStateWaitingLock() -> {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // A missing AE state, or AE already in precapture or needing flash, moves on to
                // waiting for precapture to finish.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    EkycCameraFragment.setCaptureState(owner, EkycCameraFragment.getStatePreviewWaitingPrecapture())
                }
            }
            EkycCameraFragment.getStatePreviewWaitingPrecapture() -> {
                val aeState2 = result.get(CaptureResult.CONTROL_AE_STATE)
                // Once AE has left precapture or reports nothing, the state is set to captured
                // before the picture is taken. Captured matches no branch, so later results cannot
                // fire a second capture.
                if (aeState2 == null || aeState2 != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    EkycCameraFragment.setCaptureState(owner, EkycCameraFragment.getStateCaptured())
                    EkycCameraFragment.invokeTakePicture(owner)
                }
            }
        }
    }

    private fun processAfState(result: CaptureResult) {
        val afState = result.get(CaptureResult.CONTROL_AF_STATE)
        // A device that reports no AF state gets the picture taken at once, without the capture
        // state being changed.
        if (afState == null) {
            EkycCameraFragment.invokeTakePicture(owner)
            return
        }
        // Only a locked AF outcome, focused or not, advances; scanning states wait for a later
        // result.
        if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
            val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
            // Converged or unreported exposure allows capture now; otherwise the owner runs the
            // precapture metering sequence first.
            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                EkycCameraFragment.setCaptureState(owner, EkycCameraFragment.getStateCaptured())
                EkycCameraFragment.invokeTakePicture(owner)
            } else {
                EkycCameraFragment.invokeRunPrecaptureSequence(owner)
            }
        }
    }

    /**
     * Partial results are handled too, so the state can advance before the full result arrives.
     */
    override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
        processAeState(partialResult)
    }

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        processAeState(result)
    }
}
