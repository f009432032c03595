/*
 * Stops and resets the owner's MediaRecorder if there is one, printing any exception rather than
 * rethrowing it. When launchOnStop is false, it then starts backgroundWorkCoroutine on
 * Dispatchers.Default and passes itself as the host, whose fragment is the owner.
 */
package com.evvavel.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StopRecorderRunnable(val owner: EkycCameraFragment, val launchOnStop: Boolean) : Runnable, BackgroundWorkHost {
    override val fragment: CameraFragment get() = owner

    override fun run() {
        EkycCameraFragment.getMediaRecorder(owner)?.apply {
            try {
                stop()
                reset()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!launchOnStop) {
            CoroutineScope(Dispatchers.Default).launch {
                backgroundWorkCoroutine(this, this@StopRecorderRunnable)
            }
        }
    }
}
