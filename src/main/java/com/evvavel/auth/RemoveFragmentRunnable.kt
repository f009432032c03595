package com.evvavel.auth

import android.content.pm.ActivityInfo

/**
 * Runnable task used to remove a fragment from the activity's FragmentManager.
 * Also sets the activity's orientation to portrait.
 *
 * @property fragment The fragment to be removed.
 */
internal class RemoveFragmentRunnable(private val fragment: ImageSaver) : Runnable {

    /**
     * Removes the specified fragment from the activity and sets the screen orientation to portrait.
     */
    override fun run() {
        ImageSaver.getFragment(fragment).activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        ImageSaver.getFragment(fragment).activity?.supportFragmentManager?.
        beginTransaction()?.
        remove(ImageSaver.getFragment(fragment))?.
        commit()
    }
}
