/*
 * Bridges JavaScript calls to Android features: named one-shot or repeating timers, opening a URL
 * or local file in another app, and checking Wi-Fi, GPS or mobile data, optionally prompting the
 * user to open settings. execute decodes rawArgs with Gson into a nested data class and answers
 * through the CallbackContext. Running timers live in timerMap, keyed by caller-chosen id. The
 * start and stop actions share that map, and onDestroy empties it.
 */
package selvolio.plugin.misc

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Browser
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import syvitec.selvolio.plugin.SelvoLioPlugin

import java.io.File
import java.util.Objects
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap

import org.apache.cordova.CallbackContext

class MiscPlugin : SelvoLioPlugin() {
    private val TAG = javaClass.simpleName
    /**
     * Each Timer owns a background thread that runs until cancel. A stop, a restart with the same
     * id, or unregisterTimerAll must end every entry.
     */
    private val timerMap = ConcurrentHashMap<String, Timer>()

    /**
     * Returns true for every action, including unmatched ones, which get no callback. Malformed
     * JSON makes Gson throw out of execute.
     */
    override fun execute(action: String?, rawArgs: String?, callbackContext: CallbackContext?): Boolean {
        when (action) {
            STOP_TIMER -> {
                val data = Gson().fromJson(rawArgs, TimerData::class.java)
                // A missing id throws NullPointerException here. purge removes the cancelled tasks
                // from the queue before the entry is dropped.
                val timer = timerMap[data.id!!]
                if (timer != null) {
                    timer.cancel()
                    timer.purge()
                    timerMap.remove(data.id)

                    callbackContext?.success("Timer ${data.id} stop successfully.")
                } else {
                    callbackContext?.error("${data.id} is not started.")
                }
            }

            START_TIMER -> {
                val data = Gson().fromJson(rawArgs, TimerData::class.java)
                val timer = Timer()
                // Only the exact string "repeat" selects repeating mode. Null, "once" or any other
                // value runs the task a single time.
                val mode = data.mode ?: TIMER_MODE_ONCE
                if (mode == TIMER_MODE_REPEAT) {
                    // Fires immediately and then every period milliseconds, so 1000 runs at 0,
                    // 1000 and 2000 ms. A period of 0 or less makes scheduleAtFixedRate throw
                    // IllegalArgumentException.
                    timer.scheduleAtFixedRate(TimerExecutor(getWebview(), data.expireFunction), 0, data.period.toLong())
                } else {
                    // Here period is the delay before the single run: 0 fires at once, and a
                    // negative value throws IllegalArgumentException.
                    timer.schedule(TimerExecutor(getWebview(), data.expireFunction), data.period.toLong())
                }

                // put returns any timer already stored under this id. Cancelling it lets a
                // duplicate start replace the old timer instead of leaving it running untracked.
                timerMap.put(data.id!!, timer)?.cancel()

                callbackContext?.success("Timer ${data.id} start successfully. Mode = $mode")
            }

            STOP_TIMER_ALL -> {
                unregisterTimerAll()

                callbackContext?.success("All Timers are unregistered.")
            }

            SETTING_STATUS -> {
                val status = Gson().fromJson(rawArgs, SettingStatus::class.java)
                checkSettingStatus(status, callbackContext)

            }

            OPEN_BROWSER -> {
                openExternal(Gson().fromJson(rawArgs, OpenBrowser::class.java).url, callbackContext)
            }
        }
        return true
    }

    override fun onDestroy() {
        // Cancels all timers before base teardown so none keeps firing after destruction.
        unregisterTimerAll()

        super.onDestroy()
    }

    private fun unregisterTimerAll() {
        timerMap.keys().asSequence().forEach {
            val timer = timerMap[it]
            timer?.cancel()
            timer?.purge()
        }

        // Cancelling alone leaves entries in place, so the map is cleared for later starts.
        timerMap.clear()
    }

    private fun openExternal(url: String?, callbackContext: CallbackContext?) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            var uri = Uri.parse(url)

            if ("file" == uri.scheme) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val file = File(Objects.requireNonNull(uri.path))

                    uri = FileProvider.getUriForFile(cordova.activity, "${cordova.activity.applicationContext.packageName}.provider", file)

                    intent.setDataAndType(uri, webView.resourceApi.getMimeType(uri))
                    // Assigning flags replaces any others. The read grant lets the receiving app
                    // open the content URI.
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    intent.setDataAndType(uri, webView.resourceApi.getMimeType(uri))
                }
            } else {
                intent.data = uri
            }

            // Browsers use this id to reuse one tab per calling app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, cordova.activity.packageName)
            cordova.activity.startActivity(intent)

            callbackContext?.success()
        } catch (e: RuntimeException) {
            callbackContext?.error(e.message)
        }
    }

    /**
     * If the setting is on, reports success. If it is off, open chooses between a plain error and
     * a dialog: OK reports success and opens the matching settings screen, Cancel reports an
     * error. Success therefore means the user agreed to go to settings, not that the setting is
     * on.
     */
    private fun checkSettingStatus(settingStatus: SettingStatus, callbackContext: CallbackContext?) {
        when (settingStatus.type) {
            SETTING_WIFI -> {
                val wm = cordova.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                if (wm?.isWifiEnabled!!) {
                    callbackContext?.success()
                } else {
                    // open is required whenever the setting is off, since !! throws on a missing
                    // value.
                    if (settingStatus.open!!) {
                        // Without a caller message, the action_setting string resource is
                        // formatted with the label, here "WIFI".
                        val msg = if (settingStatus.message == null) {
                            String.format(cordova.activity.resources.getString(getResourceID("action_setting", "string")), "WIFI")
                        } else {
                            settingStatus.message
                        }
                        // setCancelable(false) blocks back and outside taps, so one button always
                        // answers the callback. getButton returns a button only after show, so
                        // clearFocus comes last.
                        AlertDialog.Builder(cordova.activity).setTitle("").setMessage(msg)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    callbackContext?.success("Move settings to turn on WIFI.")
                                    cordova.activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                                }.setNegativeButton(android.R.string.cancel) { _, _ ->
                                    callbackContext?.error("Turning on WIFI is canceled.")
                                }.setCancelable(false).show()
                                .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
                    } else {
                        callbackContext?.error("WIFI is disabled.")
                    }
                }
            }
            SETTING_GPS -> {
                val lm = cordova.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    callbackContext?.success()
                } else {
                    if (settingStatus.open!!) {
                        val msg = if (settingStatus.message == null) {
                            String.format(cordova.activity.resources.getString(getResourceID("action_setting", "string")), "GPS")
                        } else {
                            settingStatus.message
                        }
                        AlertDialog.Builder(cordova.activity).setTitle("").setMessage(msg)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    callbackContext?.success("Move settings to turn on GPS.")
                                    cordova.activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                                }.setNegativeButton(android.R.string.cancel) { _, _ ->
                                    callbackContext?.error("Turning on GPS is canceled.")
                                }.setCancelable(false).show()
                                .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()

                    } else {
                        callbackContext?.error("GPS is disabled.")
                    }
                }
            }
            SETTING_DATA -> {
                // Reads the secure setting mobile_data with a default of 0, so a missing entry
                // counts as off.
                if (Settings.Secure.getInt(cordova.activity.contentResolver, "mobile_data", 0) == 1) {
                    callbackContext?.success()
                } else {
                    if (settingStatus.open!!) {
                        val msg = if (settingStatus.message == null) {
                            String.format(cordova.activity.resources.getString(getResourceID("action_setting", "string")), "Data")
                        } else {
                            settingStatus.message
                        }
                        AlertDialog.Builder(cordova.activity).setTitle("").setMessage(msg)
                                .setPositiveButton(android.R.string.ok) { _, _ ->
                                    callbackContext?.success("Move settings to turn on Data.")
                                    cordova.activity.startActivity(Intent(Settings.ACTION_DATA_USAGE_SETTINGS))
                                }.setNegativeButton(android.R.string.cancel) { _, _ ->
                                    callbackContext?.error("Turning on Data is canceled.")
                                }.setCancelable(false).show()
                                .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
                    } else {
                        callbackContext?.error("Data is disabled.")
                    }
                }
            }
            else -> callbackContext?.error("type ${settingStatus.type} is not defined")
        }
    }

    /**
     * Actions and setting types match the strings JavaScript sends exactly, case-sensitively.
     */
    companion object {
        private const val OPEN_BROWSER = "openBrowser"
        private const val SETTING_STATUS = "settingStatus"
        private const val SETTING_WIFI = "wifi"
        private const val SETTING_GPS = "gps"
        private const val SETTING_DATA = "data"
        private const val START_TIMER = "startTimer"
        private const val STOP_TIMER = "stopTimer"
        private const val TIMER_MODE_ONCE = "once"
        private const val TIMER_MODE_REPEAT = "repeat"
        private const val STOP_TIMER_ALL = "stopTimerAll"
    }

    /**
     * Example: {"type":"gps","open":true}. A message, if present, replaces the default dialog
     * text.
     */
    data class SettingStatus(
            @SerializedName("type")
            val type: String?,
            @SerializedName("open")
            val open: Boolean?,
            @SerializedName("message")
            val message: String?
    )

    data class OpenBrowser(
            @SerializedName("url")
            val url: String?
    )

    /**
     * period is in milliseconds. As a non-null Int it reads as 0 when absent. expireFunction goes
     * to TimerExecutor unchanged.
     */
    data class TimerData(
            @SerializedName("id")
            val id: String?,
            @SerializedName("mode")
            val mode: String?,
            @SerializedName("period")
            val period: Int,
            @SerializedName("expireFunction")
            val expireFunction: String?
    )
}
