/*
 * Relays Cordova actions to HybridData.inAppUpdateHandler as Messages whose obj is the
 * CallbackContext, so the handler can answer the page later; dispatch runs on Cordova's thread
 * pool.
 */
package syvitec.selvolio.plugin.inappupdate

import android.os.Message
import android.util.Log
import syvitec.selvolio.model.HybridData
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray

class IAUPlugin : CordovaPlugin() {
    val tag: String = this.javaClass.simpleName

    override fun execute(action: String?, args: JSONArray?, callbackContext: CallbackContext?): Boolean {
        Log.e(tag, "IAUPlugin exec, action = $action")
        cordova.threadPool.execute {
            when (action) {
                "iauinit" -> {
                    sendToHandler(0, callbackContext as Any)
                }
                "onpause" -> {

                }
                "onresume" -> {

                }
                "offlineCheck" -> {
                    sendToHandler(19, callbackContext as Any)
                }
                else -> {
                    Log.d(tag, "Is not defined action in IAU Plugin - action = $action")
                }
            }
        }
        // Returns true for every action, unknown ones included, so Cordova never reports an
        // invalid action itself.
        return true
    }

    private fun sendToHandler(ev: Int, obj: Any?) {
        val msg = Message()
        msg.what = ev
        msg.obj = obj
        // When no handler is set, the message is dropped without notice.
        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }
}
