/*
 * Encodes the video as Base64, deletes the file, reports success to the plugin callback, then
 * posts fragment removal to the UI thread.
 */
package com.evvavel.auth

internal suspend fun sendRecordedVideo(owner: SendVideoCoroutine) {
    val owner2 = owner.host.fragment
    val encoded = EkycCameraFragment.invokeReadFileAsBase64(owner2, EkycCameraFragment.getVideoFile(owner2))
    EkycCameraFragment.getVideoFile(owner2).delete()
    EkycCameraFragment.getPluginCallback(owner2)(true, encoded, null)
    owner2.activity?.runOnUiThread(RemoveFragmentRunnable2(owner))
}
