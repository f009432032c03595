package com.selrilia.global.cn.bank

import android.os.Bundle
import com.evvavel.auth.AudioPlayerPlugin
import com.evvavel.auth.TracerDetector
import syvitec.selvolio.activity.SelvoLio

class WebviewActivity : SelvoLio() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.extras!!.getString(AudioPlayerPlugin.xorDecode(""))!!

        setContentView(
            getResourceID(
                AudioPlayerPlugin.xorDecode(""),
                TracerDetector.decodeString("")
            )
        )

        setWebviewProgressBar(
            findViewById(
                getResourceID(
                    AudioPlayerPlugin.xorDecode(""),
                    TracerDetector.decodeString("")
                )
            )
        )

        attachWebviewToContainer()

        loadStartPage(url)
    }
}
