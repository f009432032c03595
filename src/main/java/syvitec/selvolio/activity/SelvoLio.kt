/*
 * Runs a Cordova hybrid app inside one activity whose main WebView shows local or remote pages.
 * onCreate stores a static handler, creates the shared database helper once, then builds and
 * configures the WebView with the hybrid clients; when the security policy is on it also starts a
 * repeating cleanup timer. onDestroy cancels that timer and deletes the files recorded in
 * HybridData. Start pages that are not web URLs become file URLs under HybridData.storagePath and
 * are loaded on the WebView's own queue. The back key and camera results are routed to the page
 * through JavaScript or HybridData callbacks.
 */
package syvitec.selvolio.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.coordinatorlayout.widget.CoordinatorLayout

import syvitec.selvolio.HybridHandler
import syvitec.selvolio.db.HybridDBHelper
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.update.ExpiredFileCleaner
import syvitec.selvolio.utility.Log
import syvitec.selvolio.value.Constant
import syvitec.selvolio.webview.HybridChromeClient
import syvitec.selvolio.webview.HybridWebviewClient

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Timer

import org.apache.cordova.CordovaActivity
import org.apache.cordova.engine.SystemWebViewEngine

open class SelvoLio : CordovaActivity() {
    /**
     * Used as the log tag in onDestroy.
     */
    private val className = javaClass.simpleName
    lateinit var mainWebview: WebView

    companion object {
        /**
         * Replaced on every onCreate; it holds this activity only through a WeakReference.
         */
        var selvoLioHandler: HybridHandler? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initHandlerAndDatabase()
        // Must run before any method that touches mainWebview, because that lateinit field is
        // assigned only inside initWebView.
        initWebView()

        if (HybridConfig.securityPolicy) {
            HybridData.resourceTimer = Timer()
            // The first run starts at once (delay 0), then repeats at the constant period until
            // onDestroy cancels the timer.
            HybridData.resourceTimer?.schedule(ExpiredFileCleaner(), 0, Constant.Common.SECURITY_RESOURCE_TIMER_PERIOD)
        }
    }

    override fun onDestroy() {
        if (HybridConfig.securityPolicy) {
            HybridData.resourceTimer?.cancel()
            HybridData.resourceTimer?.purge()

            // Each entry's first value is treated as a file path; only successful deletions are
            // logged, and failed ones are skipped without error.
            HybridData.securityResourceData?.let { securityResources ->
                0.until(securityResources.toList().size)
                    .asSequence()
                    .map { HybridData.securityResourceData!!.toList()[it] }
                    .forEach {
                        if (File(it.first).delete())
                            Log.d(className, "$@@@@  ${it.first} is  gone  @@@@@@@")
                    }
            }
        }
        // Cleanup runs before Cordova's own teardown.
        super.onDestroy()
    }


    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only key-up counts, and only when HybridData.IAUFinish is true; in every other case
            // the back event is still consumed.
            if (event.action == KeyEvent.ACTION_UP && HybridData.IAUFinish) {
                try {
                    // The class lookup serves as a check that the plugin is present. If it is, the
                    // page's onBackKeyPressed handler decides what happens; otherwise the activity
                    // finishes.
                    Class.forName("selvolio.plugin.app.AppPlugin")
                    mainWebview.loadUrl("javascript:\$h.app.onBackKeyPressed({'popup':false});")
                } catch (e: ClassNotFoundException) {
                    finish()
                }
            }
            // Returning true here means the system's default back behaviour never runs.
            true
        } else
            super.dispatchKeyEvent(event)
    }

    /**
     * The table is the preferences file name, always opened in private mode; the setters below
     * write with apply, which does not block.
     */
    fun getStringSharedPreference(table: String, key: String, defaultvalue: String): String? {
        return this.getSharedPreferences(table, Context.MODE_PRIVATE).getString(key, defaultvalue)
    }

    fun setStringSharedPreference(table: String, key: String, value: String) {
        this.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    fun getBooleanSharedPreference(table: String, key: String, defaultvalue: Boolean): Boolean {
        return this.getSharedPreferences(table, Context.MODE_PRIVATE).getBoolean(key, defaultvalue)
    }

    fun setBooleanSharedPreference(table: String, key: String, value: Boolean) {
        this.getSharedPreferences(table, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }

    fun delSharedPreference(table: String) {
        this.getSharedPreferences(table, Context.MODE_PRIVATE).edit().clear().apply()
    }


    private fun initHandlerAndDatabase() {
        selvoLioHandler = HybridHandler(WeakReference(this))
        if (HybridData.dbHelper == null) {
            // Created once per process and shared by later activity instances (schema version 1).
            HybridData.dbHelper = HybridDBHelper(applicationContext, "HybridDB.db", null, 1)
        }
    }

    private fun initWebView() {
        appView = makeWebView()
        // Skipped when the engine is already initialized, so plugins are not set up twice.
        if(!appView.isInitialized){
            appView.init( cordovaInterface, pluginEntries, preferences )
        }
        cordovaInterface.onCordovaInit(appView.pluginManager)
        // Wire the hardware volume controls to control media if desired.
        val volumePref = preferences.getString("DefaultVolumeStream", "")
        // For example, a preference of "Media" lowercases to "media" and matches; the default ""
        // leaves the volume stream unchanged.
        if ("media" == volumePref.lowercase(Locale.getDefault())) {
            volumeControlStream = AudioManager.STREAM_MUSIC
        }
        // The casts assume a system WebView engine and throw ClassCastException for any other
        // engine.
        mainWebview = appView.view as WebView
        mainWebview.webViewClient = HybridWebviewClient(appView.engine as SystemWebViewEngine)
        mainWebview.webChromeClient = HybridChromeClient(appView.engine as SystemWebViewEngine)
        mainWebview.settings.javaScriptEnabled = true
        mainWebview.settings.loadWithOverviewMode = true
        mainWebview.settings.allowFileAccess = true
        mainWebview.settings.allowFileAccessFromFileURLs = true
        mainWebview.settings.useWideViewPort = true
        mainWebview.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // Passing true also clears the disk cache, on every creation.
        mainWebview.clearCache(true)
    }

    // APP에서 ProgressBar 설정
    protected fun setWebviewProgressBar(progressbar: ProgressBar){
        // Replaces the chrome client from initWebView, so it is called after onCreate.
        mainWebview.webChromeClient = HybridChromeClient(appView.engine as SystemWebViewEngine, progressbar)
    }

    // APP에서 mainWebview를 container에 추가
    protected fun attachWebviewToContainer(){
        mainWebview.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // The container is looked up by resource name; if the id is missing, the cast of null
        // throws.
        val container = getViewByIdName("selvolio_webview_layout") as CoordinatorLayout
        container.addView(mainWebview)
    }

    // APP에서 mainWebview 반환
    protected fun getWebView(): WebView{
        return mainWebview
    }


    /**
     * Loads the start page; paths that are not http(s) URLs are resolved against the local storage path
     * @param url page URL or local path
     */
    fun loadStartPage(url: String) {
        var newUrl = url
        if(!newUrl.startsWith("http") && !newUrl.startsWith("https")){
            newUrl = if (HybridData.isWebsquare) {
                "file://${HybridData.storagePath}websquare${File.separator}websquare.html${if (HybridConfig.SPAPolicy) "#" else "?"}w2xPath=$url"
            } else {
                "file://${HybridData.storagePath}${url.removePrefix("/")}"
            }
        }

        // The URL is loaded after a 10 ms delay on the calling thread's looper.
        Handler().postDelayed({
            loadPostUrl(newUrl)
        }, 10)
    }

    fun loadPostUrl(url: String) {
        // Posting puts the load on the WebView's UI-thread queue, whichever thread calls this.
        mainWebview.post { mainWebview.loadUrl(url) }
    }

    fun getResourceID(id: String, type: String): Int {
        // getIdentifier returns 0 when no resource has that name and type.
        return packageManager.getResourcesForApplication(packageName)
            .getIdentifier(id, type, packageName)
    }

    fun getViewByIdName(id: String) : View? {
        return findViewById(getResourceID(id, "id"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Only request code 2001 is handled here; results for every other code go straight to
        // super.
        if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_OK) {
                val returnIntent = Intent()
                returnIntent.data = HybridData.webViewCameraUri
                // If the result is OK but the device runs an API level below Lollipop, the
                // callback is not invoked; it is still cleared below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    HybridData.webViewFilePathsCallback?.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(
                            resultCode,
                            returnIntent
                        )
                    )
                }
            } else {
                HybridData.webViewFilePathsCallback?.onReceiveValue(null)
            }

            // Both values are cleared so a later result cannot reuse a stale URI or callback.
            HybridData.webViewCameraUri = null
            HybridData.webViewFilePathsCallback = null
        }
        // super runs for every request code, 2001 included.
        super.onActivityResult(requestCode, resultCode, intent)
    }

}
