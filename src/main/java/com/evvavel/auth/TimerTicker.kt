/*
 * Each run increments the owner's remainingTicks and shows the new value in the face timer text
 * view, making it visible. requireView throws if the fragment has no view, and views may only be
 * touched on the UI thread.
 */
package com.evvavel.auth

import android.view.View
import android.widget.TextView
import com.selrilia.global.cn.bank.R

class TimerTicker(
    private val owner: com.evvavel.auth.RetryCountdownTimer,
) : Runnable {
    override fun run() {
        owner.remainingTicks++
        owner.host.screen.fragment.requireView().findViewById<TextView>(R.id.ekyc_face_timer).visibility =
            View.VISIBLE
        owner.host.screen.fragment.requireView().findViewById<TextView>(R.id.ekyc_face_timer).text =
            owner.remainingTicks.toString()
    }
}
