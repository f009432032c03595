/*
 * Acts as a page's script side of Cordova in tests. The constructor reads the activity's web view
 * and its prompt bridge by reflection and asks the bridge once for the secret that every later
 * prompt carries. exec sends one action under a fresh callback id. answer runs the main looper and
 * polls the bridge's queue until that id has an answer. read parses the queued packets into the
 * answers map that both methods share. The companion's helpers start the main activity and advance
 * Robolectric's looper for all the plugin tests.
 */
package syvitec.selvolio.plugin

import android.os.Looper
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaBridge
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * Calls plugins as a page's cordova.js does, through the bridge of the activity's web view (prompt
 * "gap_init:", "gap:", "gap_poll:") into Cordova's PluginManager, and reads the answers it queues.
 * An answer reads as cordova.js gets it, without the callback id: "S" (success) or "F", keep-callback
 * 0/1, the PluginResult status (1 OK, 7 invalid action, 8 JSON error, 9 error), a space, then the
 * payload: s + text, n + number, N for none, JSON as is.
 */
class PageBridge(activity: CordovaActivity, private val origin: String = "file:///android_asset/index.html") {
    private val appView: CordovaWebView = ReflectionHelpers.getField(activity, "appView")
    private val bridge: CordovaBridge = ReflectionHelpers.getField(appView.engine, "bridge")
    /** The bridge secret, or "" when the bridge refuses the page's origin. */
    val secret: String = bridge.promptOnJsPrompt(origin, "", "gap_init:0") ?: ""
    val pluginManager: PluginManager get() = appView.pluginManager
    private val answers = HashMap<String, String>()
    private var calls = 0

    /** Runs the action with the page's JSON arguments; returns the call's callback id. */
    fun exec(service: String, action: String, args: String = "[]"): String {
        // Ids are the service name plus this bridge's running count, e.g. "IAUPlugin0" and then
        // "IAUPlugin1". Repeated calls to one service therefore get distinct answer slots.
        val id = "$service${calls++}"
        // The exec prompt's own return can already hold queued results, so it is parsed at once as
        // well as by the later polls.
        read(bridge.promptOnJsPrompt(origin, args, "gap:[$secret,\"$service\",\"$action\",\"$id\"]"))
        return id
    }

    /** The answer to the call, waiting while the main looper runs; null if none came in time. */
    fun answer(id: String, timeoutMs: Long = 10_000): String? {
        // counted in steps: the sandbox's clock is Robolectric's, which only moves when told to
        for (step in 0 until timeoutMs / 20) {
            // With the default 10 000 ms this loop makes at most 500 rounds. Each round checks
            // first, so an answer already read during exec costs no waiting.
            if (answers[id] != null) break
            idle(20)
            // Each round polls for results that plugins queued, possibly from other threads, since
            // the last read.
            read(bridge.promptOnJsPrompt(origin, "0", "gap_poll:$secret"))
        }
        return answers[id]
    }

    fun call(service: String, action: String, args: String = "[]"): String? = answer(exec(service, action, args))

    // packets of "LENGTH MESSAGE"; a plugin result's message is "S01 ID PAYLOAD"
    private fun read(packets: String?) {
        // Each packet is a decimal length, a space, then that many characters. For "10 S01 c1
        // sOK", the space is at 2, so end = 2 + 1 + 10 = 13, which is the whole string.
        var at = 0
        while (packets != null && at < packets.length) {
            val space = packets.indexOf(' ', at)
            val end = space + 1 + packets.substring(at, space).toInt()
            val message = packets.substring(space + 1, end)
            val parts = message.split(' ', limit = 3)
            // Only result messages, those starting with S or F, are kept, and the id part is cut
            // out. "S01 c1 sOK" is stored under c1 as "S01 sOK". Other messages are passed over.
            if (message[0] == 'S' || message[0] == 'F') answers[parts[1]] = parts[0] + " " + parts[2]
            at = end
        }
    }

    companion object {
        /**
         * The app's main activity (the launcher) started. Its onCreate stops at setContentView of a layout
         * named by a hidden string (""); past it, the framework's layout and the web view in its container
         * are set up as the rest of onCreate sets them. initConfig, which onCreate calls last, is left to the test.
         */
        fun startMain(): ActivityController<ShinhanChinaMainActivity> {
            val controller = Robolectric.buildActivity(ShinhanChinaMainActivity::class.java)
            // Only a RuntimeException from create is swallowed, which leaves the controller
            // usable. Any other failure still ends the test.
            try {
                controller.create()
            } catch (stoppedAtHiddenLayout: RuntimeException) {
            }
            controller.get().setContentView(R.layout.selvolio_webview_main)
            ReflectionHelpers.callInstanceMethod<Any>(controller.get(), "attachWebviewToContainer")
            // The remaining lifecycle steps run after the web view is attached, so it is in place
            // before the activity resumes and becomes visible.
            return controller.start().postCreate(null).resume().visible()
        }

        /** Runs the main looper's due messages, then lets other threads work for a while. */
        fun idle(ms: Long = 0) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep lets background threads such as plugin tasks work in real time, while the
            // looper's clock does not move.
            if (ms > 0) Thread.sleep(ms)
        }

        /** Runs the main looper until the condition holds (or 20 s pass); returns the condition. */
        fun waitFor(condition: () -> Boolean): Boolean {
            // 1000 rounds, each sleeping 20 ms, give the 20 s bound. The condition is checked once
            // more after the loop, so a change made during the last round still counts.
            for (step in 0 until 1000) if (condition()) return true else idle(20)
            return condition()
        }
    }
}
