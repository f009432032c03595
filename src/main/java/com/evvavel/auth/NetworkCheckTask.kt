/*
 * Checks network availability on the activity. When there is none, it shows a localized
 * network-error alert whose action finishes the activity; otherwise it does nothing.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class NetworkCheckTask(private val activity: ShinhanChinaMainActivity) : Runnable {
    override fun run() {
        if (!activity.isNetworkAvailable()) {
            val message = activity.getLocalizedString(R.string.network_error)
            activity.showAlert(message) { activity.finish() }
        }
    }
}
