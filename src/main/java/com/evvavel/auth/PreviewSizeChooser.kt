/*
 * Picks a camera preview size that fits the max bounds and matches the aspect ratio, preferring
 * the smallest one that covers the texture view and otherwise the largest one that does not.
 */
package com.evvavel.auth

import android.util.Log
import android.util.Size
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import java.util.Collections

object PreviewSizeChooser {
    @JvmStatic
    fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int, maxWidth: Int, maxHeight: Int, aspectRatio: Size): Size {
        val bigEnough = ArrayList<Size>()
        val notBigEnough = ArrayList<Size>()
        val w = aspectRatio.width
        val h = aspectRatio.height
        for (option in choices) {
            // The ratio test uses integer math: with aspect 4x3, 1920x1440 passes because 1920*3/4
            // = 1440, while 1920x1080 fails.
            if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width * h / w) {
                if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                    bigEnough.add(option)
                } else {
                    notBigEnough.add(option)
                }
            }
        }
        if (bigEnough.size > 0) {
            return Collections.min(bigEnough, SizeAreaComparator())
        } else if (notBigEnough.size > 0) {
            return Collections.max(notBigEnough, SizeAreaComparator())
        } else {
            Log.e(CameraFragment.getCameraTag(), RootCheckerRoutine.decryptString(""))
            // If no choice matches, the first one is used, so choices must not be empty.
            return choices[0]
        }
    }
}
