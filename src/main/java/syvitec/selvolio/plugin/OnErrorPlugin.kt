package syvitec.selvolio.plugin

import android.os.Message
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.utility.Log
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONObject

class OnErrorPlugin : CordovaPlugin() {
	val tag: String = this.javaClass.simpleName

	override fun execute(action: String?, args: String?, callbackContext: CallbackContext?): Boolean {
		// Runs on a worker thread, so execute returns before the handler gets the message.
		cordova.threadPool.execute {
			when (action) {
				"onErrorOccured" ->  {
					Log.d(tag, "onErrorOccured !! val = $args")
					// If args is not valid JSON, JSONObject throws and no plugin result is sent.
					sendToHandler(201, JSONObject(args))
					callbackContext?.sendPluginResult(PluginResult(PluginResult.Status.OK))
				}
			}
		}

		// Handled above: the base execute would read the report object as an array and answer a JSON error first.
		return true
	}

	private fun sendToHandler(ev: Int, obj: Any?) {
		val msg: Message = Message()
		msg.what = ev
		msg.obj = obj
		// The message is dropped when no in-app update handler is set.
		HybridData.inAppUpdateHandler?.sendMessage(msg)
	}
}
