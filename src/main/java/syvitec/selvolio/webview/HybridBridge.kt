/*
 * Gives page JavaScript one callable method, which sends a Message with what = 103 to
 * HybridData.inAppUpdateHandler.
 */
package syvitec.selvolio.webview

import android.os.Message
import android.webkit.JavascriptInterface

import syvitec.selvolio.model.HybridData

open class HybridBridge {

    /***
     * 웹에서 IAU 스크린을 닫는다.
     */
    @JavascriptInterface
    fun dismissIAUScreen() {
        // IAU 스크린 닫기 메시지
        sendMessageToHandler(103)
    }

    /**
     * If inAppUpdateHandler is null, the message is dropped without error.
     */
    private fun sendMessageToHandler(what: Int) {
        val msg = Message()
        msg.what = what
        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }
}
