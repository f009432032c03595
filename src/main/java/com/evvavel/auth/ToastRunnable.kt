/*
 * Shows the given message as a short Toast over the plugin's Cordova activity.
 */
package com.evvavel.auth

import android.widget.Toast
import com.selrilia.global.cn.bank.plugin.QRCertPlugin

class ToastRunnable(val plugin: QRCertPlugin, val message: String) : Runnable {
    override fun run() {
        val ctx = plugin.cordova.activity
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }
}
