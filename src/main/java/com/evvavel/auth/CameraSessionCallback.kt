/*
 * Starts the repeating camera preview once a capture session is configured. The session and the
 * built preview request are written back into the owning CameraFragment, which supplies the
 * builder, flash setup, capture callback and background handler.
 */
package com.evvavel.auth

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.util.Log

internal class CameraSessionCallback(private val cameraController: CameraFragment) :
    CameraCaptureSession.StateCallback() {
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        // With no camera device on the controller, the session is left unused and no preview
        // starts.
        if (null == cameraController.cameraDevice) {
            return
        }

        // 카메라가 준비되었을 때 실행하고 카메라 미리보기 처리를 시작합니다.
        cameraController.captureSession = cameraCaptureSession
        try {
            // 자동 카메라 초점 설정
            cameraController.previewBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
            // 자동 카메라 플래시 설정
            cameraController.setAutoFlash(cameraController.previewBuilder)

            // 설정한 변경 내용을 적용하기 위해 미리보기를 업데이트합니다.
            cameraController.previewRequest = cameraController.previewBuilder.build()
            // The repeating request carries the focus and flash settings above because
            // previewRequest was rebuilt after they were set; frames go to the controller's
            // capture callback on its background handler.
            cameraController.captureSession?.setRepeatingRequest(
                cameraController.previewRequest,
                cameraController.captureCallback, cameraController.backgroundHandler
            )
        } catch (e: CameraAccessException) {
            Log.e(cameraController.logTag, e.toString())
        }
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {

    }
}
