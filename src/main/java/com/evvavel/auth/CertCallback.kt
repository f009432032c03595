/*
 * Adapts an HKE SDK Callback<Void?> to a Boolean function: onResult logs under the plugin's tag
 * and reports true, while onError drops the exception and reports false.
 */
package com.evvavel.auth

import android.util.Log
import cn.com.lorvatix.sdk.hke.Callback
import cn.com.lorvatix.sdk.hke.HKEException
import com.selrilia.global.cn.bank.plugin.QRCertPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class CertCallback(val plugin: QRCertPlugin, val callback: Function1<Boolean, Unit>) : Callback<Void?> {
    override fun onResult(data: Void?) {
        Log.d(plugin.tag, RootCheckerRoutine.decryptString(""))
        callback(true)
    }

    override fun onError(error: HKEException) {
        callback(false)
    }
}
