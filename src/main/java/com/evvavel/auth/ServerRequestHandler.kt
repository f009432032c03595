/*
 * Runs server work for the main activity: the launch methods start coroutine workers on the
 * default dispatcher, and postRequest sends a POST through Fuel whose reply goes to
 * ServerResponseHandler. Every path receives the caller's (Boolean, String?) callback, and
 * messages posted to handler are routed to a TokenMessageHandler holding this instance.
 */
package com.evvavel.auth

import android.content.Context
import android.os.Handler
import dorlato.codeguard.agent.CodeGuardTask
import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.w3c.dom.Node

class ServerRequestHandler(
    applicationContext: Context?,
    val activity: ShinhanChinaMainActivity,
    val serverUrl: String?
) {
    /**
     * Must be assigned before any read; reading it unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: (Boolean, String?) -> Unit
    val context = applicationContext
    lateinit var codeGuardTask: CodeGuardTask
    val simpleName = javaClass.simpleName
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so this class
     * must be built on a thread that has one.
     */
    val handler = Handler(TokenMessageHandler(this))
    fun launchCallback(callback: (Boolean, String?) -> Unit) {
        // Each call builds a new scope and discards the returned Job, so the work cannot be
        // cancelled from here.
        CoroutineScope(Dispatchers.Default).launch {
            BackgroundWorkCoroutine(this@ServerRequestHandler, callback).run()
        }
    }

    fun launchCallbackWithMessage(callback: (Boolean, String?) -> Unit, message: String) {
        CoroutineScope(Dispatchers.Default).launch {
            AuthCoroutine2(this@ServerRequestHandler, callback, message).invoke(this)
        }
    }

    fun showDialog(message: String?) {
        // The !! throws NullPointerException for a null message; the lambda given to showAlert
        // finishes the activity.
        activity.showAlert(message!!) { activity.finish() }
    }

    fun postRequest(jsonData: String?, callback: (Boolean, String?) -> Unit) {
        // The app version name appears twice in the body, each time between fixed segments.
        val appVersionName = AuthPreferences.instance.getAppVersionName(context)

        val body = StringBuilder()
            .append(AlertDialogHelper.decode(""))
            .append(AlertDialogHelper.decode(""))
            .append(appVersionName)
            .append(AlertDialogHelper.decode(""))
            .append(AlertDialogHelper.decode(""))
            .append(AlertDialogHelper.decode(""))
            .append(appVersionName)
            .append(AlertDialogHelper.decode(""))
            .append(AlertDialogHelper.decode(""))
            .append(AlertDialogHelper.decode(""))
            .append(urlEncode(jsonData, AlertDialogHelper.decode("")))
            .toString()

        (serverUrl + AlertDialogHelper.decode("")).httpPost()
            .body(body)
            .header(
                AlertDialogHelper.decode("") to AlertDialogHelper.decode(""),
                AlertDialogHelper.decode("") to jsonData!!
            )
            .response(ServerResponseHandler(this, callback))
    }

    /**
     * Returns the input unchanged when encoding throws, such as for an unknown charset name or a
     * null input.
     */
    private fun urlEncode(
        originalString: String?, encoding: String?
    ): String? = try {
        URLEncoder.encode(originalString, encoding)
    } catch (e: Exception) {
        originalString
    }

    companion object ServiceCompanion {
        private const val REQUEST_CODE_PRIMARY = 101
        private const val TIMEOUT_MILLIS = 60000
        private const val REQUEST_CODE_SECONDARY = 102
    }

    /**
     * Returns an empty string for a null node or when the named attribute is absent.
     */
    fun getAttributeValue(node: Node?): String {
        var value = ""
        if (node == null) {
            return ""
        }
        val namedItem = node.attributes?.getNamedItem(AlertDialogHelper.decode(""))
        if (namedItem != null) {
            value = namedItem.nodeValue
        }
        return value
    }

}
