/*
 * A CountDownTimer that, on each tick, posts a TimerTicker wrapping this timer to the UI thread of
 * the host fragment's activity; finishing does nothing.
 */
package com.evvavel.auth

import android.os.CountDownTimer
import androidx.fragment.app.FragmentActivity

class RetryCountdownTimer(
    val host: RecordingStarter,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    var remainingTicks = 0

    override fun onTick(millisUntilFinished: Long) {
        val fragmentActivity: FragmentActivity? = host.host.fragment.getActivity()
        // If the fragment has no activity, the tick is skipped.
        fragmentActivity?.runOnUiThread(TimerTicker(this))
    }

    override fun onFinish() {
    }
}
