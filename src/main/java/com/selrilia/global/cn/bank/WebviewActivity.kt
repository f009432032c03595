/*
 * Shows a web page in a screen whose layout and progress bar are looked up by resource name, then
 * attaches the web view and loads the address from the launching intent.
 */
package com.selrilia.global.cn.bank

import android.os.Bundle
import com.evvavel.auth.XorStrings
import com.evvavel.auth.TracerDetector
import syvitec.selvolio.activity.SelvoLio

class WebviewActivity : SelvoLio() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the extras or this key are missing.
        val url = intent.extras!!.getString(XorStrings.xorDecode(""))!!

        setContentView(
            getResourceID(
                XorStrings.xorDecode(""),
                TracerDetector.decodeString("")
            )
        )

        setWebviewProgressBar(
            findViewById(
                getResourceID(
                    XorStrings.xorDecode(""),
                    TracerDetector.decodeString("")
                )
            )
        )

        attachWebviewToContainer()

        loadStartPage(url)
    }
}
