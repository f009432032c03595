/*
 * Handles camera2 device state for one CameraFragment: each callback releases the fragment's
 * open/close lock, then either stores the opened device and starts a preview or closes the device
 * and clears the stored one; an error also finishes the host activity.
 */
package com.evvavel.auth

import android.hardware.camera2.CameraDevice
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.view.AutoFitTextureView

class CameraDeviceCallback(private val cameraFragment: CameraFragment) : CameraDevice.StateCallback() {

    override fun onOpened(cameraDevice: CameraDevice) {
        // This method is called when the camera is opened.  We start camera preview here.
        getCameraOpenCloseLock(cameraFragment).release()
        setCameraDevice(cameraFragment, cameraDevice)
        // Video mode creates its preview session and then matches the preview transform to the
        // current cameraView width and height; photo mode uses a separate preview builder.
        if (isVideoMode(cameraFragment)) {
            invokeCreatePreviewSession(cameraFragment)
            invokeConfigureTransform(cameraFragment, cameraFragment.requireView().findViewById<AutoFitTextureView>(R.id.cameraView).width, cameraFragment.requireView().findViewById<AutoFitTextureView>(R.id.cameraView).height)
        } else {
            invokeCreateCameraPreviewSession(cameraFragment)
        }
    }

    override fun onDisconnected(cameraDevice: CameraDevice) {
        getCameraOpenCloseLock(cameraFragment).release()
        cameraDevice.close()
        setCameraDevice(cameraFragment, null)
    }

    override fun onError(cameraDevice: CameraDevice, error: Int) {
        onDisconnected(cameraDevice)
        cameraFragment.activity?.finish()
    }
}
