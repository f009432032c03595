package com.evvavel.auth

import android.media.ImageReader
import android.media.ImageReader.OnImageAvailableListener
import android.os.Handler

/**
 * Listener that responds when an image is available from the [ImageReader] associated with the camera session.
 *
 * Upon receiving the image, the handler in the [cameraFragment]
 * processes the image through an [ImageSaver].
 *
 * @param cameraFragment the [CameraFragment] instance managing the camera session and flash state.
 */
internal class ImageAvailableListener(private val cameraFragment: CameraFragment) :
    OnImageAvailableListener {

    /**
     * Called when a new image is available. If the flash flag is set, it is cleared and the image
     * is posted to the background handler together with the video file and the plugin callback.
     *
     * @param reader the [ImageReader] providing the captured image.
     */
    override fun onImageAvailable(reader: ImageReader) {
        if (cameraFragment.isFlashEnabled) {
            cameraFragment.setFlashEnabled(false)

            val backgroundHandler: Handler? = cameraFragment.backgroundHandler

            backgroundHandler?.post(
                ImageSaver(
                    reader.acquireNextImage(),
                    cameraFragment.videoFile,
                    cameraFragment.pluginCallback,
                    cameraFragment,
                )
            )
        }
    }
}
