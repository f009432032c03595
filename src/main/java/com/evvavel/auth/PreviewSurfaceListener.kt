/*
 * Forwards surface events from a texture view to the camera fragment. A newly available surface
 * opens the camera at its width and height, and a resize recomputes the transform.
 */
package com.evvavel.auth

import android.graphics.SurfaceTexture
import android.view.TextureView

class PreviewSurfaceListener(private val owner: CameraFragment) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        owner.invokeOpenCamera(width, height)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        owner.invokeConfigureTransform(width, height)
    }

    /**
     * Returning true lets the view release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
