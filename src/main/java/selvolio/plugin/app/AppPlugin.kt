/*
 * Handles calls from the web layer by action name and answers each through a Cordova
 * CallbackContext. execute turns the raw JSON argument string into one of the nested data classes
 * with Gson, does the Android work against the hosting activity, and then calls success or error.
 * The get, set and remove preference actions all use one private SharedPreferences file named by
 * PREFERENCE_NAME. Actions that show a dialog (store prompt, finish, reset) reply only when a
 * button is pressed, so their callback can arrive after execute has returned. Screen capture runs
 * on the UI thread: it renders a view into a bitmap and then returns it as a media-store entry, a
 * file path or a Base64 string.
 */
package selvolio.plugin.app

import android.app.ActivityManager
import android.content.ContentValues
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.MediaScannerConnectionClient
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.activity.SelvoLio
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.plugin.SelvoLioPlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import org.apache.cordova.CallbackContext
import org.json.JSONException
import org.json.JSONObject

class AppPlugin : SelvoLioPlugin() {

    private val TAG = this.javaClass.simpleName

    /**
     * Every branch returns true, including the fallback for unknown or null actions. Failures
     * therefore always reach the web side through callbackContext.error and never through a false
     * return.
     */
    @Throws(JSONException::class)
    override fun execute(action: String?, rawArgs: String, callbackContext: CallbackContext?): Boolean {
        when (action) {
            GET_PREFERENCE -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, Preference::class.java)

                // The key is declared nullable, so a JSON body without "key" ends up here and is
                // rejected before SharedPreferences is touched.
                if (data.key == null) {
                    callbackContext?.error("key is empty.")
                    return true
                }

                val pref = cordova.activity.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)
                // A null default separates an absent key from a stored value. An absent key is
                // reported as an error with an empty message, so the caller must treat that error
                // as "not found".
                val rtnValue = pref.getString(data.key, null)
                if (rtnValue != null) {
                    callbackContext?.success(rtnValue)
                } else {
                    callbackContext?.error("")
                }
                return true
            }
            SHARE_DATA -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, ShareData::class.java)

                // Missing fields fall back here: no type means 0 (plain text), and a missing title
                // or payload becomes an empty string.
                val title = data.title ?: ""
                val type = data.type ?: 0
                val shareData = data.data ?: ""

                val intent = Intent(Intent.ACTION_SEND)
                when (type) {
                    0 -> {
                        intent.type = "text/plain"
                        intent.putExtra(Intent.EXTRA_SUBJECT, title)
                        intent.putExtra(Intent.EXTRA_TEXT, shareData)
                    }
                    1 -> {
                        intent.type = "image/jpg"
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            if (shareData.startsWith("file://")) {
                                val uri = Uri.parse(shareData)
                                val path = uri.path
                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                        cordova.activity,
                                        cordova.activity.applicationContext.packageName + ".provider",
                                        File(path!!)))
                            } else {
                                // URIs without the file scheme, such as content URIs, are passed
                                // on unchanged.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareData))
                            }
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareData))
                        }
                    }
                }
                // The title serves both as the chooser heading and, for text, as the subject.
                // Success is reported as soon as the chooser opens, not after the user completes a
                // share.
                cordova.activity.startActivity(Intent.createChooser(intent, title))
                callbackContext?.success()

                return true
            }
            CHECK_APP_INSTALLED -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, CheckAppInstalled::class.java)
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // which leaves checkResult false.
                var checkResult = false
                try {
                    cordova.activity.packageManager.getPackageInfo(data.packageName, PackageManager.GET_ACTIVITIES)
                    checkResult = true
                } catch (e: PackageManager.NameNotFoundException) {
                }

                // Error codes sent back: 1 means not installed with no store prompt, 2 means the
                // user accepted and the store URL was opened, 3 means the user cancelled the
                // prompt.
                if (!checkResult and data.gotoStore) {
                    // A dialog is never shown on an activity that is finishing, and in that case
                    // no callback is sent at all.
                    if (cordova.activity.isFinishing) {
                        return true
                    }
                    // If no message is given, the resource string "gotostore_message" is formatted
                    // with appName as its argument.
                    val gotoStoreMessage = data.gotoStoreMessage ?: String.format(cordova.activity.resources.getString(
                            getResourceID("gotostore_message", "string")), data.appName)
                    AlertDialog.Builder(cordova.activity)
                            .setTitle("")
                            .setMessage(gotoStoreMessage)
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.data = Uri.parse(data.storeURL)
                                cordova.activity.startActivity(intent)
                                callbackContext?.error(2)
                            }
                            .setNegativeButton(android.R.string.cancel) { _, _ ->
                                callbackContext?.error(3)
                            }
                            .setCancelable(false)
                            .show()
                            .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()

                } else if (checkResult) {
                    callbackContext?.success()
                } else {
                    callbackContext?.error(1)
                }

                return true
            }
            SET_PREFERENCE -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, Preference::class.java)

                // Unlike get and remove, set needs both fields, because storing a null value would
                // not be a put.
                if (data.key == null || data.value == null) {
                    callbackContext?.error("key or value is empty.")
                    return true
                }

                val pref = cordova.activity.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)
                // apply updates the in-memory map at once and writes to disk in the background. A
                // getPreference that follows in the same process therefore already sees the new
                // value, even though success is sent before the write finishes.
                pref.edit()
                        .putString(data.key, data.value)
                        .apply()

                callbackContext?.success()
                return true
            }
            REMOVE_PREFERENCE -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, Preference::class.java)

                if (data.key == null) {
                    callbackContext?.error("key is empty.")
                    return true
                }

                val pref = cordova.activity.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE)
                // Removing a key that does not exist still reports success.
                pref.edit()
                        .remove(data.key)
                        .apply()

                callbackContext?.success()
                return true
            }
            SET_WEBVIEW_TOUCH_LISTENER -> {
                val tempwebview = getWebview()
                // The listener returns false, so the touch is never consumed and the WebView keeps
                // scrolling and clicking normally. Calling this action again replaces any earlier
                // listener.
                tempwebview?.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        val webview = getWebview()
                        // The WebView is looked up again on each touch-up, and the JavaScript hook
                        // runs once per finger lift.
                        webview?.loadUrl("javascript:\$h.app.onWebviewTouched();")
                    }
                    false
                }
                callbackContext?.success()
                return true
            }
            START_WEBVIEW -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, StartWebView::class.java)

                // Every field of StartWebView has a default, so Gson can build it through the
                // generated no-arg constructor, and a missing packageName stays "". That selects
                // the class WebviewActivity in the same Java package as the context's class; for a
                // context class in a.b, the result is "a.b.WebviewActivity".
                val packageName = if (data.packageName == "") {
                    "${cordova.context.javaClass.`package`?.name}.WebviewActivity"
                } else {
                    data.packageName
                }

                try {
                    // Class.forName throws ClassNotFoundException for an unknown name, and that is
                    // reported below. The URL travels in the extra keyed by URL ("url").
                    val nextInt = Intent(cordova.activity, Class.forName(packageName))
                    nextInt.putExtra(URL, data.url)

                    cordova.activity.startActivity(nextInt)
                    callbackContext?.success("start webview success.")
                } catch (e: ClassNotFoundException) {
                    callbackContext?.error("$packageName class is not exists.")
                }
                return true
            }
            APP_FINISH -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, AppManage::class.java)

                // If no message is given, the resource string "exit_or_not" is used; it is shown
                // only when popup is true.
                val message = data.message ?: cordova.activity.resources.getString(getResourceID("exit_or_not", "string"))
                appFinish(message, data.popup, callbackContext)
                return true
            }
            APP_RESET -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, AppManage::class.java)

                // The default confirmation text comes from the resource "app_init".
                val message = data.message ?: cordova.activity.resources.getString(getResourceID("app_init", "string"))
                appReset(message, data.popup, callbackContext)
                return true
            }
            APP_VERSION -> {
                appVersion(callbackContext)
                return true
            }
            SCREEN_CAPTURE -> {
                val gson = Gson()
                val data = gson.fromJson(rawArgs, ScreenCapture::class.java)

                // Defaults for missing fields: type 0 (return a location), internal storage, the
                // WebView alone, quality 70, and no save to the album.
                val type = data.type ?: 0
                val isExternal = data.isExternal ?: false
                val allView = data.allView ?: false
                val quality = data.quality ?: 70
                val saveAlbum = data.saveAlbum ?: false

                // Drawing a view into a bitmap must happen on the UI thread, so the capture is
                // posted there and execute returns right away.
                cordova.activity.runOnUiThread {
                    screenCapture(type, isExternal, allView, quality, saveAlbum, callbackContext)
                }

                return true
            }
            CHECK_DEVICE_TYPE -> {
                val returnValue = JSONObject()
                // Replies with a JSON object such as {"type":"phone"}.
                returnValue.put("type", if (isTablet()) "tablet" else "phone")

                callbackContext?.success(returnValue)
                return true
            }
            else -> {
                callbackContext?.error("Action is not defined. :: action = $action")
                return true
            }
        }
    }

    /**
     * Both branches run the same reset sequence; the popup only adds a confirmation step. The
     * order is: report success, clear the WebView cache, empty the dbHelper tables, drop the
     * "hybridData" preference, delete the storage directory, wipe the app data, then finish the
     * activity.
     */
    private fun appReset(message: String, popup: Boolean, callbackContext: CallbackContext?) {
        if (popup) {
            AlertDialog.Builder(cordova.activity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        Handler(Looper.getMainLooper()).post {
                            // The work is posted to the main looper, so it starts after the
                            // dialog's click handler returns. Success is sent first because
                            // clearApplicationUserData ends the app process and no reply could
                            // follow it.
                            callbackContext?.success("app reset start.")
                            getWebview()?.clearCache(true)

                            // Each table clear is skipped when HybridData.dbHelper is null.
                            HybridData.dbHelper?.directDownloaddeleteAll()
                            HybridData.dbHelper?.assetZipdeleteAll()
                            HybridData.dbHelper?.refreshHashTabledeleteAll()

                            // The cast must match the real activity class; casting the wrong one
                            // throws ClassCastException. That exception is raised in the posted
                            // task and not caught here.
                            if (isInAppUpdateActivity) {
                                (cordova.activity as InAppUpdate).delSharedPreference("hybridData")
                            } else {
                                (cordova.activity as SelvoLio).delSharedPreference("hybridData")
                            }

                            // deleteRecursively returns false if some entries could not be
                            // removed; that result is not checked.
                            File(HybridData.storagePath).deleteRecursively()

                            (cordova.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                            cordova.activity.finish()
                        }
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        callbackContext?.error("app reset canceled.")
                    }
                    .setCancelable(false)
                    .show()
                    .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
        } else {
            Handler(Looper.getMainLooper()).post {
                callbackContext?.success("app reset start.")
                getWebview()?.clearCache(true)

                HybridData.dbHelper?.directDownloaddeleteAll()
                HybridData.dbHelper?.assetZipdeleteAll()
                HybridData.dbHelper?.refreshHashTabledeleteAll()

                if (isInAppUpdateActivity) {
                    (cordova.activity as InAppUpdate).delSharedPreference("hybridData")
                } else {
                    (cordova.activity as SelvoLio).delSharedPreference("hybridData")
                }

                File(HybridData.storagePath).deleteRecursively()

                (cordova.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                cordova.activity.finish()
            }
        }
    }

    /**
     * With popup false the app finishes at once. Otherwise OK finishes and Cancel replies with an
     * error and leaves the app running.
     */
    private fun appFinish(message: String, popup: Boolean, callbackContext: CallbackContext?) {
        if (popup) {
            AlertDialog.Builder(cordova.activity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        callbackContext?.success()
                        cordova.activity.finish()
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        callbackContext?.error("Application Finish Canceled.")
                    }
                    .setCancelable(false)
                    .show()
                    .getButton(AlertDialog.BUTTON_NEGATIVE).clearFocus()
        } else {
            callbackContext?.success()
            cordova.activity.finish()
        }
    }

    @Throws(JSONException::class)
    private fun appVersion(callbackContext: CallbackContext?) {
        try {
            val pInfo = cordova.activity.packageManager.getPackageInfo(cordova.activity.packageName, 0)
            val version = pInfo.versionName
            // From API 28 on, longVersionCode includes the major part of the code. Older versions
            // only have the int versionCode, which is widened to Long.
            val versionCode: Long =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        pInfo.longVersionCode
                    } else {
                        pInfo.versionCode.toLong()
                    }

            val returnValue = JSONObject()
            returnValue.put("version", version)
            // The code is sent as a string, so a versionCode of 10203 arrives as "10203".
            returnValue.put("versionCode", versionCode.toString())
            callbackContext?.success(returnValue)
        } catch (ex: PackageManager.NameNotFoundException) {
            // Reading the app's own package is not expected to fail, but if it does, the exception
            // message is passed back as the error.
            callbackContext?.error(ex.message)
        }
    }


    /**
     * Masks out the screen size bits. LARGE or XLARGE counts as a tablet; SMALL, NORMAL and
     * UNDEFINED count as a phone.
     */
    private fun isTablet(): Boolean {
        return (cordova.activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private fun screenCapture(type: Int?, isExternal: Boolean, allView: Boolean, quality: Int?, saveToAlbum: Boolean, callbackContext: CallbackContext?) {
        // A timestamp-based name, used only on the path that does not save to the album.
        val fileName: CharSequence = DateFormat.format("yyyyMMddhhmmss", System.currentTimeMillis())

        try {
            val view: View?
            if (allView) {
                // The decor root view covers the whole window, not only the WebView.
                view = cordova.activity.window.decorView.rootView
            } else {
                // webview만
                view = getWebview()
            }

            // If the view is null or has no drawing cache, makeBitmapFromView throws
            // NullPointerException. The outer catch turns that into an error reply.
            val bitmap = makeBitmapFromView(view)
            if (saveToAlbum) {
                val name = System.currentTimeMillis().toString()
                val outStream: OutputStream
                val saveScreenUri: Uri
                var file: File? = null

                // From API 29 on, the image is inserted through MediaStore into the shared
                // Pictures/ collection. Older versions write a file directly into the public
                // Pictures directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = cordova.activity.contentResolver

                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "${name}.jpg")
                    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/")

                    val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                    // If insert or openOutputStream returns null, the !! throws, and the outer
                    // Throwable catch reports it.
                    outStream = resolver.openOutputStream(imageUri!!)!!

                    saveScreenUri = imageUri
                } else {
                    //내부 저장소
                    val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
                    val myDir = File(root)
                    if (!myDir.exists()) {
                        myDir.mkdir()
                    }
                    file = File(root, "${name}.jpg")

                    outStream = FileOutputStream(file)
                    saveScreenUri = Uri.parse("file://" + file.absolutePath)
                }

                var success = false
                try {
                    // The album copy is always written at quality 100; the caller's quality only
                    // affects the Base64 variant below.
                    success = bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, outStream) ?: throw NullPointerException()
                } catch (e: Exception) {
                    callbackContext?.error(e.message)
                } finally {
                    // The stream is flushed and closed even when compression threw.
                    outStream.flush()
                    outStream.close()
                }

                // Type 0 triggers a media scan and returns the URI. Any other type compresses the
                // bitmap again at the requested quality and returns it as single-line Base64
                // (NO_WRAP adds no line breaks).
                if (success) {
                    when (type) {
                        0 -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                mediaScanStart(saveScreenUri)
                            } else {
                                mediaScanStart(file!!)
                            }
                            callbackContext?.success(saveScreenUri.toString())
                        }
                        else -> {
                            val byteArrayOutputStream = ByteArrayOutputStream()
                            // quality can't be null here, because execute supplies 70 when it is
                            // missing.
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, quality!!, byteArrayOutputStream)
                            val value = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
                            callbackContext?.success(value)
                        }
                    }
                } else {
                    callbackContext?.error("Save Photo Failed.")
                }
            } else {
                // The file is named <timestamp>.png inside a ScreenCapture folder, under either
                // the app's external files directory or its internal files directory.
                val filePath =
                        if (isExternal) {
                            "${cordova.activity.getExternalFilesDir(null)?.absolutePath}${File.separator}ScreenCapture${File.separator}${fileName}.png"
                        } else {
                            "${cordova.activity.filesDir.absolutePath}${File.separator}ScreenCapture${File.separator}${fileName}.png"
                        }
                when (type) {
                    0 -> {
                        val file = File(filePath)

                        // Creates the ScreenCapture folder on first use; mkdirs does nothing if it
                        // already exists.
                        file.parentFile?.mkdirs()
                        val fout = FileOutputStream(file)

                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality!!, fout)
                            fout.flush()
                            fout.close()
                        } else {
                            fout.flush()
                            fout.close()
                        }

                        callbackContext?.success(Uri.parse(file.absolutePath).toString())
                    }
                    else -> {
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        bitmap?.compress(Bitmap.CompressFormat.JPEG, quality!!, byteArrayOutputStream)
                        val value = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP)
                        callbackContext?.success(value)
                    }
                }
            }
        } catch (t: Throwable) {
            // Catching Throwable covers the null-pointer failures from !! and from
            // makeBitmapFromView as well as I/O errors, and each one ends in exactly this error
            // reply.
            t.printStackTrace()
            callbackContext?.error(t.message)
        }
    }

    private fun makeBitmapFromView(view: View?): Bitmap {
        // Turns the drawing cache on so the view renders into a cache bitmap. createBitmap then
        // takes a separate bitmap from it before the cache is turned off again, so the returned
        // image stays valid afterwards.
        @Suppress("DEPRECATION")
        view?.isDrawingCacheEnabled = true

        @Suppress("DEPRECATION")
        val cachedBitmap = view?.drawingCache ?: throw NullPointerException()

        val bitmap = Bitmap.createBitmap(cachedBitmap)
        @Suppress("DEPRECATION")
        view?.isDrawingCacheEnabled = false
        return bitmap
    }

    private fun mediaScanStart(targetFile: File) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(targetFile)

        cordova?.activity?.sendBroadcast(intent)
    }

    private fun mediaScanStart(uri: Uri) {
        // Same broadcast as the File overload, but with the MediaStore content URI given directly.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = uri

        cordova?.activity?.sendBroadcast(intent)
    }

    /**
     * Scans one file through a direct scanner connection. The constructor connects, the scan
     * starts once the connection is up, and the connection is released when the scan reports
     * completion.
     */
    class MediaScan(context: Context, val mTargetFile: File) : MediaScannerConnectionClient {
        private val mConnection: MediaScannerConnection = MediaScannerConnection(context, this)

        init {
            mConnection.connect()
        }

        override fun onMediaScannerConnected() {
            mConnection.scanFile(mTargetFile.absolutePath, null)
        }

        override fun onScanCompleted(path: String?, uri: Uri?) {
            mConnection.disconnect()
        }
    }

    /**
     * popup decides whether a confirmation dialog is shown; message, when null, is replaced by a
     * resource string in execute.
     */
    data class AppManage(
            @SerializedName("popup") val popup: Boolean = false,
            @SerializedName("message") val message: String?
    )

    data class StartWebView(
            @SerializedName("url") val url: String = "",
            @SerializedName("packageName") val packageName: String = ""
    )

    /**
     * storeURL is opened with ACTION_VIEW, and appName fills the default store prompt text.
     */
    data class CheckAppInstalled(
            @SerializedName("packageName") val packageName: String,
            @SerializedName("gotoStore") val gotoStore: Boolean,
            @SerializedName("storeURL") val storeURL: String,
            @SerializedName("appName") val appName: String,
            @SerializedName("gotoStoreMessage") val gotoStoreMessage: String?
    )

    /**
     * Every field is nullable so that execute can tell a missing field apart and apply its
     * defaults.
     */
    data class ScreenCapture(
            @SerializedName("type") val type: Int?,
            @SerializedName("isExternal") val isExternal: Boolean?,
            @SerializedName("allView") val allView: Boolean?,
            @SerializedName("quality") val quality: Int?,
            @SerializedName("saveAlbum") val saveAlbum: Boolean?
    )

    /**
     * Shared by the get, set and remove actions; get and remove ignore value.
     */
    data class Preference(
            @SerializedName("key") val key: String?,
            @SerializedName("value") val value: String?
    )

    /**
     * type 0 sends text, and type 1 sends an image given as a URI string in data.
     */
    data class ShareData(
            @SerializedName("type") val type: Int?,
            @SerializedName("data") val data: String?,
            @SerializedName("title") val title: String?
    )

    companion object {
        /**
         * These strings must match the action names sent from the web side exactly; anything else
         * falls through to the error branch.
         */
        private const val START_WEBVIEW = "startWebView"
        private const val APP_FINISH = "appFinish"
        private const val APP_RESET = "appReset"
        private const val APP_VERSION = "appVersion"
        private const val SCREEN_CAPTURE = "screenCapture"
        private const val CHECK_DEVICE_TYPE = "checkDeviceType"
        private const val CHECK_APP_INSTALLED = "checkAppInstalled"
        private const val GET_PREFERENCE = "getPreference"
        private const val SET_PREFERENCE = "setPreference"
        private const val REMOVE_PREFERENCE = "removePreference"
        private const val SHARE_DATA = "shareData"
        private const val SET_WEBVIEW_TOUCH_LISTENER = "setWebviewTouchListener"

        private const val URL = "url"

        /**
         * The single preference file shared by all three preference actions.
         */
        private const val PREFERENCE_NAME = "appPlugin_pref"
    }
}
