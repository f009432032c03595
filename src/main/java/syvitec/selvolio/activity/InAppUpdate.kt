/*
 * Runs the start-up sequence of a hybrid WebView app before its first page is shown. It prepares
 * encryption and the database, builds the WebView through the Cordova activity base, and checks
 * that an acceptable WebView is installed. It then reads an embedded server list, fetches the app
 * configuration from the chosen server, asks for runtime permissions, and finally loads the start
 * page. Each stage hands off through an abstract callback that the subclass answers by calling the
 * next protected step: initConfig, then checkPermissions, then startInAppUpdate. All results are
 * written into the process-wide HybridConfig and HybridData singletons, which later stages and the
 * in-app update handler read back.
 */
package syvitec.selvolio.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.facebook.android.crypto.keychain.AndroidConceal
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain
import com.facebook.crypto.CryptoConfig
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.android.gms.iid.InstanceID
import syvitec.selvolio.db.HybridDBHelper
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.model.ResourceLocationExceptionTable
import syvitec.selvolio.plugin.inappupdate.InAppUpdateHandler
import syvitec.selvolio.plugin.inappupdate.WebSquareInAppUpdateHandler
import syvitec.selvolio.serverlist.ServerListAdapter
import syvitec.selvolio.service.SelvoLioService
import syvitec.selvolio.utility.FileCrypto
import syvitec.selvolio.utility.Log
import syvitec.selvolio.utility.Utility
import syvitec.selvolio.webview.HybridBridge
import syvitec.selvolio.webview.HybridChromeClient
import syvitec.selvolio.webview.HybridWebviewClient
import org.apache.commons.io.IOUtils
import org.apache.cordova.CordovaActivity
import org.apache.cordova.engine.SystemWebViewEngine
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Base activity that subclasses drive in order: initConfig, which ends in onInitConfigFinished;
 * checkPermissions, which ends in onPermissionGranted; then startInAppUpdate. Nothing in this
 * class invokes onInAppUpdateFinished.
 */
abstract class InAppUpdate : CordovaActivity(), CoroutineScope {
    /**
     * Runtime class name, so log lines carry the concrete subclass name rather than this base
     * class.
     */
    private val logTag: String = this::class.java.simpleName
    /**
     * Set in initWebView during onCreate, so any method that reaches it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainWebview: WebView

    /**
     * The inflated server picker, present only while a debuggable build is choosing among several
     * servers; it is nulled when dismissed.
     */
    private var serverListView: View? = null
    /**
     * Latches on the first tap in the server picker so later taps cannot start a second
     * configuration request.
     */
    private var serverSelected: Boolean = false
    /**
     * Set by isWebviewSupported when an enabled Chrome package is found on Android N or later;
     * initConfig uses it to pick the package named in the error dialog.
     */
    private var chromeAvailable: Boolean = false

    /**
     * The getter builds a new SupervisorJob on each read, so every coroutine launched from this
     * scope gets its own parent job and runs on the Default dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + SupervisorJob()

    /**
     * Permissions that must be granted; denying any of them stops start-up. Subclasses may replace
     * or extend the list before checkPermissions runs.
     */
    protected var essentialPermissionStrArr: ArrayList<String> =
        arrayListOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

    /**
     * Permissions that are requested together with the essential ones, but whose denial does not
     * block start-up.
     */
    protected var optionalPermissionStrArr: ArrayList<String> = arrayListOf()

    /**
     * WebView or Chrome versionName strings that isWebviewSupported rejects. The match is on the
     * exact string, so a different build suffix is not caught.
     */
    protected var invalidWebviewVersion: ArrayList<String> = arrayListOf("76.0.3809.89")

    /**
     * Receives true once the server configuration and resource locations are stored, and false
     * when the WebView is unsupported or the configuration cannot be parsed.
     */
    abstract fun onInitConfigFinished(result: Boolean)

    /**
     * Receives true once every essential permission is held, either immediately or after the
     * request dialog.
     */
    abstract fun onPermissionGranted(result: Boolean)

    abstract fun onInAppUpdateFinished(result: Boolean)

    /**
     * Crypto and the database are set up before the WebView, so both are ready before any page or
     * plugin can run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initCryptoAndDb()
        initWebView()
    }

    /**
     * Under the security policy this stops the resource timer and deletes decrypted resource files
     * before the views are torn down.
     */
    override fun onDestroy() {
        if (HybridConfig.securityPolicy) {
            if (HybridData.resourceTimer != null) {
                HybridData.resourceTimer?.cancel()
                HybridData.resourceTimer?.purge()
            }

            if (HybridData.securityResourceData != null) {
                // Each entry of securityResourceData is read as a pair whose first element is a
                // file path; every such file is deleted and a successful deletion is logged.
                HybridData.securityResourceData!!.toList().indices.asSequence()
                        .map { HybridData.securityResourceData!!.toList()[it] }
                        .forEach {
                            val securityResourceFile = File(it.first)
                            val isDeleted = securityResourceFile.delete()

                            if (isDeleted) {
                                Log.d(logTag, "$@@@@  ${it.first} is  gone  @@@@@@@")
                            }
                        }
            }
        }

        // The WebView is detached from its container and stripped of child views before
        // super.onDestroy lets Cordova dispose of it.
        val webviewLayout = getViewByIdName("selvolio_webview_layout") as CoordinatorLayout

        webviewLayout.removeAllViews()

        mainWebview.removeAllViews()

        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Orientation changes are handled by hand only while the update screen is still showing,
        // which is while HybridData.IAUFinish is false; after the start page loads, nothing here
        // runs.
        super.onConfigurationChanged(newConfig)

        // Rotate: Permission && Background Image
        if (HybridData.IAUFinish == false) {
            // The permission image is looked up by resource name and may not be in the current
            // layout, so null means that screen is not showing.
            val permissionImg = findViewById<ImageView>(getResourceID("selvolio_permission_image", "id"))

            if (permissionImg != null) {
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    val bmp = BitmapFactory.decodeResource(
                            resources,
                            getResourceID("permission_portrait", "drawable")
                    )

                    permissionImg.setImageBitmap(Utility.resizeBitmapForMaxSize(bmp))
                } else {
                    val bmp = BitmapFactory.decodeResource(
                            resources,
                            getResourceID("permission_landscape", "drawable")
                    )

                    permissionImg.setImageBitmap(Utility.resizeBitmapForMaxSize(bmp))
                }
            }

            // In-App Background Image
            val bgImage = findViewById<ImageView>(getResourceID("inappupdate_background", "id"))

            // Re-applies the background so the portrait or landscape image matches the new
            // orientation.
            if (bgImage != null) this.setInAppUpdateBackgroundImg()
        }
    }

    /**
     * Every back-key event is consumed, returning true, so the Cordova base never handles back;
     * other keys pass through to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Acts only on key release and only after the start page has begun loading, so
                // back does nothing while the update screen is up.
                if (event.action == KeyEvent.ACTION_UP && HybridData.IAUFinish) {
                    // Class.forName probes for the app plugin class; if it exists, back handling
                    // is delegated to the page script, otherwise a native exit confirmation
                    // appears.
                    try {
                        //only for AppPlugin
                        Class.forName("selvolio.plugin.app.AppPlugin")
                        mainWebview.loadUrl("javascript:\$h.app.onBackKeyPressed();")
                    } catch (cnfe : ClassNotFoundException) {
                        // The dialog is skipped when the activity is finishing, because showing
                        // one on a finishing window can fail.
                        if (!isFinishing) {
                            AlertDialog.Builder(this)
                                    .setTitle("")
                                    .setMessage(getResourceID("exit_or_not", "string"))
                                    .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setCancelable(false)
                                    .show()
                                    .getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .clearFocus()
                        }
                    }
                }

                true
            }

            else -> super.dispatchKeyEvent(event)
        }
    }

    /* Permission Check */
    private fun checkAndRequestPermissions(): Boolean {
        // Builds the combined list of essential and optional permissions, then keeps only those
        // not yet granted. Returns true when nothing is missing; otherwise it starts a request and
        // returns false.
        val permissionRequestArr: ArrayList<String> = arrayListOf()
        val requestPermissionStrArr: ArrayList<String> = arrayListOf()

        requestPermissionStrArr.addAll(essentialPermissionStrArr)
        requestPermissionStrArr.addAll(optionalPermissionStrArr)

        (0 until requestPermissionStrArr.size).forEach { index ->
            if (ActivityCompat.checkSelfPermission(this@InAppUpdate, requestPermissionStrArr[index]) != PackageManager.PERMISSION_GRANTED)
                // For example, if only WRITE_EXTERNAL_STORAGE is missing, the request array holds
                // just that one entry.
                permissionRequestArr.add(requestPermissionStrArr[index])
        }

        // An empty list means every permission is already held, and the method returns true
        // without prompting.
        if (permissionRequestArr.size != 0) {
            // With showPermission on, the missing list goes to the update handler as message 106
            // so it can show its own explanation screen first. Otherwise the system dialog is
            // requested directly with code 55654, which onRequestPermissionsResult matches.
            if (HybridConfig.showPermission) {
                val msg = Message()
                // show permission screen
                msg.what = 106
                msg.obj = permissionRequestArr.toTypedArray()
                // The handler is nullable, so if setupHandlerAndPermissions has not run, the
                // message is silently dropped.
                HybridData.inAppUpdateHandler?.sendMessage(msg)
            } else
                ActivityCompat.requestPermissions(this@InAppUpdate, permissionRequestArr.toTypedArray(), 55654)

            // False tells the caller to wait; the outcome arrives through
            // onRequestPermissionsResult.
            return false
        }
        return true
    }

    /**
     * Handles the start-up permission request (55654) and the WebView camera permission request
     * (55655); any other code goes to Cordova.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        when (requestCode) {
            // permission request
            55654 -> {
                // Stays true unless an essential permission comes back denied; optional denials
                // never clear it.
                var permissionGranted = true
                // Set when an essential permission is denied and the system will no longer show a
                // rationale, which after a denial means the user chose not to be asked again.
                var shouldCheckPermissionRationale = false

                for (i in permissions.indices) {
                    Log.d(logTag, "${permissions[i]} result = ${grantResults[i]}")
                    
                    // The arrays are indexed in parallel, so grantResults[i] is the result for
                    // permissions[i].
                    if (essentialPermissionStrArr.contains(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // After a denial, false from shouldShowRequestPermissionRationale
                            // means the prompt is blocked, so asking again would fail silently.
                            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                shouldCheckPermissionRationale = true
                                Log.d(logTag, "User check never ask again for ${permissions[i]}")
                            }
                        } else
                            shouldCheckPermissionRationale = false
                    } else if (optionalPermissionStrArr.contains(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // TODO : 옵션 Permission에 대한 기능 포팅시 작업
                        }
                    }
                }

                // Message 107 tells the update handler to leave the permission screen before the
                // subclass hook continues start-up.
                if (permissionGranted) {
                    val msg = Message()
                    // permissions granted
                    msg.what = 107
                    HybridData.inAppUpdateHandler?.sendMessage(msg)

                    onPermissionGranted(true)
                } else {
                    // A blocked permission cannot be re-requested, so the only choice offered is
                    // to close the app; a plain denial instead offers a retry that goes through
                    // checkAndRequestPermissions again.
                    if (shouldCheckPermissionRationale) {
                        if (!isFinishing) {
                            AlertDialog.Builder(this)
                                    .setTitle("")
                                    .setMessage(getResourceID("permission_denied_rationale", "string"))
                                    .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                                    .setCancelable(false)
                                    .show()
                                    .getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .clearFocus()
                        }
                    } else {
                        // Retrying calls checkAndRequestPermissions, which may route through the
                        // handler's permission screen again when showPermission is set.
                        if (!isFinishing) {
                            AlertDialog.Builder(this)
                                    .setTitle("")
                                    .setMessage(getResourceID("permission_denied", "string"))
                                    .setPositiveButton(android.R.string.ok, { _, _ -> checkAndRequestPermissions() })
                                    .setCancelable(false)
                                    .show()
                                    .getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .clearFocus()
                        }

                    }
                }
            }
            // webview camera permission request
            55655 -> {
                // Whatever the grant result, the pending file chooser callback receives null and
                // is cleared, so the page's chooser is cancelled rather than left waiting.
                val filePathCallback = HybridData.webViewFilePathsCallback

                // The callback is read into a local first because the shared field is cleared
                // right after.
                filePathCallback?.onReceiveValue(null)
                HybridData.webViewFilePathsCallback = null

                Log.d(logTag, "WebView Camera Permission is granted.")
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Fills HybridData from the fetched config and stored preferences. It must run after
     * initStoragePath and after requestHybridConfig, because checkAssetZipChanged reads
     * resourceLocationHybridJSIsLocal set by that request.
     */
    private fun initHybridData() {
        HybridData.deviceType = if (isTablet()) "Tablet" else "Phone"
        // These headers go on every Fuel request through baseHeaders and on every page load
        // through loadPostUrl.
        HybridData.baseHeaderMap["selvolio-os"] = "Android"
        HybridData.baseHeaderMap["selvolio-devicetype"] = HybridData.deviceType!!

        // The map itself is assigned, so headers that loadStartPage adds to baseHeaderMap later
        // can also reach Fuel, provided Fuel keeps the reference.
        FuelManager.instance.baseHeaders = HybridData.baseHeaderMap
        // The pattern gives a twelve-digit stamp to the minute in the device's default locale.
        HybridData.timestamp = SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault()).format(Date())

        HybridData.appId = HybridConfig.appId
        HybridData.appVersion = getStringSharedPreference("hybridData", "appVersion", "")
        // When the checksum differs, the new value is saved at once, so this returns true only on
        // the first run after the bundled archive changes.
        HybridData.resourceIsChanged = this.checkAssetZipChanged()

        // local binary Update 적용
        if (HybridConfig.localUpdatePolicy) HybridData.localEngineVersion = findLocalEngineVersion()

        // The empty string default marks values that no earlier update has stored.
        HybridData.currentEngineVersion = getStringSharedPreference("hybridData", "engineVersion", "")
        HybridData.hybridVersion = getStringSharedPreference("hybridData", "hybridVersion", "")

        HybridData.patchNumber = getStringSharedPreference("hybridData", "patchNumber", "")

        // A comma list such as ",a,b," becomes ["a", "b"]. Only the outer text is trimmed, so ",a,
        // b," gives ["a", " b"] with a leading space kept on the second item.
        if (HybridConfig.serviceFilter.isNotBlank()) {
            HybridData.serviceFilter =
                    ArrayList(HybridConfig.serviceFilter.removePrefix(",").removeSuffix(",").trim().split(","))
        } else
            HybridData.serviceFilter = ArrayList()

        // Lowercased so "WebSquare" or "WEBSQUARE" from the server also select the WebSquare
        // paths.
        HybridData.isWebsquare = HybridConfig.frameworkType.lowercase(Locale.getDefault()) == "websquare"

        // Records the font files bundled under assets/native-font so the WebView side can use
        // them.
        loadNativeFonts()
    }

    /* SharedPreference 요청 */
    fun getStringSharedPreference(table: String, key: String, defaultvalue: String): String {
        // MODE_PRIVATE keeps each table readable only by this app. The !! relies on getString
        // returning the non-null default when the key is absent.
        return getSharedPreferences(table, Context.MODE_PRIVATE)
                .getString(key, defaultvalue)!!
    }

    /**
     * apply writes asynchronously, so a read right after in the same process still sees the new
     * value from memory.
     */
    fun setStringSharedPreference(table: String, key: String, value: String) {
        getSharedPreferences(table, Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply()
    }

    fun getBooleanSharedPreference(table: String, key: String, defaultvalue: Boolean): Boolean {
        return getSharedPreferences(table, Context.MODE_PRIVATE).getBoolean(key, defaultvalue)
    }

    fun setBooleanSharedPreference(table: String, key: String, value: Boolean) {
        getSharedPreferences(table, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, value)
                .apply()
    }

    /**
     * Removes every key in the table, not a single entry.
     */
    fun delSharedPreference(table: String) {
        getSharedPreferences(table, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
    }

    /**
     * Sets up process-wide objects once: the database helper, the file-crypto password, key chain
     * and crypto engine. The static fields keep them across activity re-creation.
     */
    private fun initCryptoAndDb() {
        Log.d(logTag, "passed intent = ${this.intent.getStringExtra("my_key")}")
        // Base list of hybrid script files and folders; loadResourceLocation appends extra_Files
        // to it, and starting from a fresh list each time keeps those extras from piling up across
        // runs.
        HybridData.resourceLocationHybridJSFileList = arrayListOf("selvolio.js", "cordova.js", "cordova_plugins.js", "cordova-js-src/", "plugins/")


        // Created only when absent, so a re-created activity reuses the helper already on
        // HybridData.
        if (HybridData.dbHelper == null) {
            HybridData.dbHelper = HybridDBHelper(applicationContext, "HybridDB.db", null, 1)
        }

        // Crypto run
        if (InstanceID.getInstance(this, null).id != null) {
            // The FileCrypto password is the SHA-1 hex digest of this instance ID, so it is tied
            // to the ID the platform returns on this install.
            val diviceID = InstanceID.getInstance(this, null).id!!

            FileCrypto.password = Utility.HashUtils.HexDigest.instance.sha1Hex(diviceID)
        }

        // Conceal's shared-preference key chain with 256-bit keys; the crypto object built next
        // depends on it, so the order matters.
        if (FileCrypto.keyChain == null) FileCrypto.keyChain = SharedPrefsBackedKeyChain(this, CryptoConfig.KEY_256)

        if (FileCrypto.crypto == null)
            FileCrypto.crypto = AndroidConceal.get().createDefaultCrypto(FileCrypto.keyChain)
    }

    private fun initWebView() {
        // makeWebView comes from CordovaActivity; init runs only if the view is not already
        // initialized, so plugins are not registered twice.
        appView = this.makeWebView()

        // pluginEntries and preferences are the Cordova fields loaded by CordovaActivity.onCreate,
        // which is why super.onCreate must run first.
        if (appView.isInitialized == false) appView.init(this.cordovaInterface, pluginEntries, preferences)
        cordovaInterface.onCordovaInit(appView.pluginManager)

        // use the media volume stream when configured
        val prefVolume = preferences.getString("DefaultVolumeStream", "").lowercase(Locale.getDefault())
        // Only the exact value "media", in any case, routes the volume keys to the music stream.
        if ("media" == prefVolume) setVolumeControlStream(AudioManager.STREAM_MUSIC)

        mainWebview = appView.view as WebView
        // The casts assume Cordova's system WebView engine; a different engine in the config would
        // throw ClassCastException here.
        mainWebview.webViewClient = HybridWebviewClient(appView.engine as SystemWebViewEngine)
        mainWebview.webChromeClient = HybridChromeClient(appView.engine as SystemWebViewEngine)

        mainWebview.settings.javaScriptEnabled = true
        mainWebview.settings.loadWithOverviewMode = true
        mainWebview.settings.allowFileAccess = true
        mainWebview.settings.allowFileAccessFromFileURLs = true

        mainWebview.settings.useWideViewPort = true
        mainWebview.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Exposes HybridBridge to page scripts under the global name selvolio.
        mainWebview.addJavascriptInterface(HybridBridge(), "selvolio")
    }

    protected fun getWebView(): WebView {
        return mainWebview
    }

    /**
     * Chooses between fetching config and blocking start-up. A supported WebView leads to
     * loadConfigFromYaml; an unsupported one shows a dialog and reports false at once.
     */
    protected fun initConfig() {
        val isSupported = isWebviewSupported()

        if (isSupported) {
            // FLAG_DEBUGGABLE decides which embedded server entry is used and whether StorageType
            // and Loggable from the server are honoured.
            val flag = applicationContext.applicationInfo.flags
            val isDebuggable = (flag and ApplicationInfo.FLAG_DEBUGGABLE) != 0

            loadConfigFromYaml(isDebuggable)
        } else {
            // The error text has a format slot that is filled with the name of the browser
            // component to update.
            var message = resources.getString(getResourceID("error_F009", "string"))
            message = message.format(if (chromeAvailable) "Chrome" else "Android System Webview")

            if (!isFinishing) {
                AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, { _, _ ->
                            run {
                                // OK opens the store listing for Chrome or for the system WebView,
                                // matching the name in the message, then closes this activity.
                                val intent = if (chromeAvailable)
                                    Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("market://details?id=com.android.chrome") }
                                else
                                    Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("market://details?id=com.google.android.webview") }

                                startActivity(intent)
                                finish()
                            }
                        })
                        .setNegativeButton(getResourceID("error_finish", "string"), { _, _ -> finish() })
                        .setCancelable(false)
                        .show()
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .clearFocus()
            }

            // Reported before the user answers the dialog, so the subclass sees false while the
            // dialog is still on screen.
            onInitConfigFinished(false)
        }
    }

    /**
     * Creates the update handler and then checks permissions; the result arrives through
     * onPermissionGranted.
     */
    protected fun checkPermissions() {
        setupHandlerAndPermissions()
    }

    /**
     * Must follow onPermissionGranted: storage paths come first because initHybridData, the
     * .nomedia file and the handler's work all use HybridData.storagePath. Message 104 then starts
     * the handler's update work.
     */
    protected fun startInAppUpdate() {
        initStoragePath()
        initHybridData()

        createNoMediaFile()
        sendInitMessage()
    }

    /**
     * The handler is chosen by framework type and holds this activity only through a
     * WeakReference, so it does not keep a destroyed activity alive.
     */
    private fun setupHandlerAndPermissions() {
        if (HybridConfig.frameworkType.lowercase(Locale.getDefault()) == "websquare")
            HybridData.inAppUpdateHandler = WebSquareInAppUpdateHandler(WeakReference(this))
        else
            HybridData.inAppUpdateHandler = InAppUpdateHandler(WeakReference(this))
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below Android M permissions are granted at install time, so success is reported
            // without checking.
            if (checkAndRequestPermissions()) onPermissionGranted(true)
        } else onPermissionGranted(true)
    }

    /* 첫 화면 로딩. */
    // header -> header map 에 추가적으로 전달할 정보
    fun loadStartPage(header : Map<String, String>? = null) {
        // Records that the start page has been loaded at least once; the write happens only on the
        // first load.
        if (!getBooleanSharedPreference("hybridData", "startPageFirstLoaded", false))
            setBooleanSharedPreference("hybridData", "startPageFirstLoaded", true)

        // With SPAPolicy the query goes after "#", for example websquare.html#w2xPath=/main.xml
        // instead of websquare.html?w2xPath=/main.xml.
        val separator = if (HybridConfig.SPAPolicy) "#" else "?"
        lateinit var urlString: String

        // Reads submissionURL from the stored WebSquare config before the page loads; a missing
        // file or element leaves HybridData.submissionUrl unchanged.
        parseSubmissionUrl()

        if (HybridData.isWebsquare) {
            urlString = if (HybridData.resourceLocationIsLocal) {
                "file://${HybridData.storagePath}websquare${File.separator}websquare.html".plus(
                        separator
                ).plus("w2xPath=").plus(HybridConfig.startPage)
            } else {
                if (!HybridConfig.startPage.startsWith("http") && !HybridConfig.startPage.startsWith("https")) {
                    "${HybridConfig.serverUrl.removeSuffix("/")}/${HybridConfig.resourceLocationEnginePath.removeSuffix(
                            "/"
                    ).removePrefix("/")}/websquare.html".plus(
                            separator
                    ).plus("w2xPath=").plus(HybridConfig.startPage)
                } else
                    HybridConfig.startPage
            }
        } else {
            // Non-WebSquare pages are loaded directly; the start page's leading slash is dropped
            // because storagePath already ends with a separator.
            urlString = if (HybridData.resourceLocationIsLocal) {
                "file://${HybridData.storagePath}".plus(HybridConfig.startPage.removePrefix("/"))
            } else {
                if (!HybridConfig.startPage.startsWith("http") && !HybridConfig.startPage.startsWith("https")) {
                    "${HybridConfig.serverUrl.removeSuffix("/")}/".plus(HybridConfig.startPage.removePrefix("/"))
                } else
                    HybridConfig.startPage
            }
        }

        // Set before validation, so back-key handling and orientation behave as for the page even
        // if the URL then proves malformed.
        HybridData.IAUFinish = true

        try {
            // Constructed only to validate; a malformed string lands in the catch, which shows
            // invalid_url and closes the activity.
            URL(urlString)

            // header -> header map 에 추가적으로 전달할 정보
            header?.let {
                for ((key, value) in it) {
                    // Caller headers are merged into the shared map, so they persist and go with
                    // every later loadPostUrl and Fuel request, overwriting existing keys.
                    HybridData.baseHeaderMap[key] = value
                }
            }

            // A Handler created on the calling thread defers the load by 10 ms; loadPostUrl then
            // posts it to the WebView's own thread.
            val loadPageTask = Handler()
            loadPageTask.postDelayed(
                {
                    loadPostUrl(urlString)
                }, 10
            )
        } catch (mue: MalformedURLException) {
            // The message resource has a format slot that receives the bad URL.
            if (!isFinishing) {
                val msg = resources.getString(getResourceID("invalid_url", "string")).format(urlString)
                AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                        .setCancelable(false)
                        .show()
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .clearFocus()
            }
        }
    }

    private fun parseSubmissionUrl() {
        try {
            // Entity expansion is turned off so entity references in the stored config.xml are
            // left unexpanded.
            val dbf = DocumentBuilderFactory.newInstance()
            // do not expand entity references of the stored config
            dbf.isExpandEntityReferences = false
            val db = dbf.newDocumentBuilder()

            // The file lives under websquare/ in the storage directory, which exists only after
            // the engine has been unpacked there.
            val config = File(HybridData.storagePath + "websquare", "config.xml")
            val configXml = db.parse(config)

            val rootEl = configXml.documentElement
            val subUrlList = rootEl.getElementsByTagName("submissionURL")
            // Only the first submissionURL element counts; its first child is taken as the text. A
            // missing element makes url null, and the resulting exception is swallowed by the
            // catch.
            val url = subUrlList.item(0)
            val submissionUrl = url.firstChild.nodeValue
            HybridData.submissionUrl = submissionUrl
        } catch (ex: Exception) {
            ex.stackTrace
        }
    }

    // Handler Message. Init Message 전송.
    private fun sendInitMessage() {
        // Message 104 is the start signal the update handler expects from startInAppUpdate.
        val msg = Message()
        msg.what = 104
        HybridData.inAppUpdateHandler?.sendMessage(msg)
    }

    /* Assets Resource Changed 검사 */
    private fun checkAssetZipChanged(): Boolean {
        // The stored checksum is trimmed so stray whitespace or a trailing newline does not count
        // as a change.
        val oldZipMd5 = getStringSharedPreference("hybridData", "assetZipCheckSum", "").trim()
        // The checksum is a text asset bundled next to the zip archive; use closes the stream even
        // if reading fails.
        val assetZipcheckSum = assets.open("www_content.zip.MD5").use {
            IOUtils.toString(it, "UTF-8").trim()
        }

        Log.d(logTag, "assetCheckSum = $assetZipcheckSum")

        // Remote hybrid scripts skip the check entirely, and the stored checksum stays unchanged.
        // With local scripts, a blank stored value (first run) or a different value counts as
        // changed.
        return if ((oldZipMd5.isBlank() || oldZipMd5 != assetZipcheckSum) && HybridData.resourceLocationHybridJSIsLocal) {
            setStringSharedPreference("hybridData", "assetZipCheckSum", assetZipcheckSum.trimEnd())
            true
        } else
            false
    }

    // local binary Update 적용
    private fun findLocalEngineVersion(): String {
        // Stays empty when the engine asset folder is missing or holds no zip, and callers receive
        // that empty string.
        var engineZip = ""
        var engineFileName: String? = ""
        // assets.list returns bare file names, so the lastIndexOf("/") step below yields index 0.
        val builtInEngine = assets.list("iau/engine")

        if (builtInEngine != null) {
            // Matches ".zip" in any case. When several zips are present, onEach leaves the last
            // listed one in engineFileName.
            builtInEngine.filterTo(ArrayList()) { it.endsWith(".zip", true) }
                    .onEach { engineFileName = it }

            if (!engineFileName.isNullOrBlank()) {
                // Start of the name after any path part.
                val startIdx = engineFileName!!.lastIndexOf("/") + 1
                // Index of the second underscore. For "engine_5.1.0_build.zip" this is 12, and
                // substring(0, 12) gives "engine_5.1.0"; a name with fewer than two underscores
                // gives -1 and substring throws.
                val firstIdx = engineFileName!!.indexOf('_', engineFileName!!.indexOf('_', 0) + 1)

                engineZip = engineFileName!!.substring(startIdx, firstIdx)
            }
        }

        return engineZip
    }

    /* WebView 에 URL 로딩. */
    fun loadPostUrl(url: String) {
        // Posting to the WebView runs the load on its thread regardless of the caller. The shared
        // header map is read at run time, not at post time.
        mainWebview.post {
            mainWebview.loadUrl(url, HybridData.baseHeaderMap)
        }
    }

    /* Web Progress 업데이트 메세지 전송. */
    // 0 : 다운로드 및 비교 중, 1 : 다운로드 중, 2 : unzip 중, 3 : Local Engine Copying, 5 : 내부 리소스 변경 여부 조사 중
    // 6 : 내부 리소스 변경 여부 조사 후 다운로드 중, 7 : 내부 리소스 변경 여부 조사 후 unzip 중, 8 : 완료 후
    fun setWebViewStatus(id: String, status: Int) {
        // The native update screen has no page script to receive status, so nothing is sent in
        // that mode.
        if (HybridConfig.inAppUpdateType != "native") {
            // A status with no mapping, such as 4, sends the literal text "else".
            val msg = when (status) {
                0 -> resources.getString(getResourceID("webviewstatus_checkinappupdate", "string"))
                1 -> resources.getString(getResourceID("webviewstatus_downloadengine", "string"))
                2 -> resources.getString(getResourceID("webviewstatus_unzipengine", "string"))
                3 -> resources.getString(getResourceID("webviewstatus_localenginecopying", "string"))
                5 -> resources.getString(getResourceID("webviewstatus_refreshchecking", "string"))
                6 -> resources.getString(getResourceID("webviewstatus_refreshdownloading", "string"))
                7 -> resources.getString(getResourceID("webviewstatus_refreshunzipping", "string"))
                8 -> resources.getString(getResourceID("webviewstatus_done", "string"))
                else -> "else"
            }

            // The id and message are placed inside single quotes in a javascript: URL, which calls
            // the page's setStatus function.
            loadPostUrl("javascript:setStatus('$id','$msg')")
        }
    }

    fun setWebviewProgress(id: String, width: Float) {
        // width is inserted as a bare number, so the page's setProgress receives a numeric
        // argument.
        if (HybridConfig.inAppUpdateType != "native") loadPostUrl("javascript:setProgress('$id',$width)")
    }

    private fun createNoMediaFile() {
        // Only external storage gets a .nomedia marker, which stops media scanners from indexing
        // downloaded resources.
        if (HybridConfig.storageType == "E") {
            val noMediaFile = File(HybridData.storagePath, ".nomedia")

            try {
                if (!noMediaFile.exists()) {
                    // Missing parent folders are created first, because createNewFile does not
                    // create directories.
                    if (!noMediaFile.parentFile?.exists()!!)
                        noMediaFile.parentFile?.mkdirs()
                    noMediaFile.createNewFile()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Storage type "E" uses the app's external files directory; any other value uses the internal
     * data directory. Both paths end with a separator so later code can append names directly.
     */
    private fun initStoragePath() {
        if (HybridConfig.storageType == "E") {
            // If getExternalFilesDir returns null, the string template produces "null/" as the
            // path.
            HybridData.storagePath = getExternalFilesDir(null)?.absolutePath + File.separator
        } else {
            val pm = packageManager
            val packageName = packageName

            try {
                val packageInfo = pm.getPackageInfo(packageName, 0)
                // On NameNotFoundException the path stays at its previous value, and the mkdirs
                // below acts on that.
                HybridData.storagePath = packageInfo.applicationInfo!!.dataDir + File.separator

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        // Creates the directory on first run so later downloads and unpacking have somewhere to
        // write.
        File(HybridData.storagePath).also {
            if (!it.exists()) it.mkdirs()
        }
    }

    /**
     * Looks resources up by name in this package, so shared code can reach resources the app
     * defines. An unknown name returns 0, which findViewById answers with null.
     */
    fun getResourceID(id: String, type: String): Int {
        return packageManager.getResourcesForApplication(packageName)
                .getIdentifier(id, type, packageName)
    }

    // Hybrid Service
    private fun startHybridService() {
        // Started only when the fetched config enables the security policy.
        val hybridService = Intent(this, SelvoLioService::class.java)
        startService(hybridService)
    }

    /**
     * Posts the app ID to the server's configuration endpoint, stores each field into
     * HybridConfig, and ends in exactly one of onInitConfigFinished(true),
     * onInitConfigFinished(false) with an error dialog, the license dialog, or the HTTP error
     * dialog.
     */
    private fun requestHybridConfig(isDebuggable: Boolean) {
        // The body carries the app ID and the method name hybridconfig.
        val requestBody = JSONObject().also {
            it.put("appID", HybridConfig.appId)
            it.put("method", "hybridconfig")
        }

        // serverUrl is used as stored, so one ending in "/" produces a double slash before
        // selvolio.
        val url = "${HybridConfig.serverUrl}/selvolio"
        // Fuel's timeout value is in milliseconds, so this waits up to 30 seconds.
        val timeout = 30000

        try {
            // The body is sent as UTF-8 bytes of the JSON text.
            url.httpPost().timeout(timeout).body(requestBody.toString().toByteArray(Charsets.UTF_8)).response { _, response, resp ->
                when (resp) {
                    is Result.Failure -> {
                        // A failed request, HTTP error or timeout shows the status code and closes
                        // the app; onInitConfigFinished is not called on this path.
                        Log.d(logTag, "get HybridConfig from server is failed")
                        showServerErrorDialog(response)
                    }
                    is Result.Success -> {
                        // Cleared when any required key is missing or has the wrong type, which
                        // then goes to the failure branch below.
                        var isParsingSuccess = true
                        lateinit var jObj: JSONObject

                        try {
                            // The response is expected to be a JSON array; only its first object
                            // is read.
                            val jArr = JSONArray(String(response.data))
                            jObj = jArr.getJSONObject(0)

                            // An errorMsg key marks an invalid license; the method returns before
                            // any config is stored and without calling onInitConfigFinished.
                            if (jObj.has("errorMsg")) { // 라이센스 오류
                                showInvalidLicenseDialog()

                                return@response
                            }

                            HybridConfig.frameworkType = jObj.getString("FrameworkType")
                            // Release builds always use internal storage ("I") and never enable
                            // logging, whatever the server sends.
                            HybridConfig.storageType = if (isDebuggable) jObj.getString("StorageType") else "I"
                            HybridConfig.SPAPolicy = jObj.getBoolean("SPAPolicy")
                            HybridConfig.directDownloadPolicy = jObj.getBoolean("DirectDownloadPolicy")
                            HybridConfig.securityPolicy = jObj.getBoolean("SecurityPolicy")
                            HybridConfig.securityTimerLimit = jObj.getLong("SecurityTimerLimit")
                            HybridConfig.localUpdatePolicy = jObj.getBoolean("LocalUpdatePolicy")
                            HybridConfig.refreshUpdatePolicy = jObj.getBoolean("RefreshUpdatePolicy")
                            HybridConfig.customUpdatePolicy = jObj.getBoolean("CustomUpdatePolicy")
                            HybridConfig.customUpdateURL = jObj.getString("CustomUpdateURL_Android")
                            HybridConfig.startPage = jObj.getString("StartPage")

                            // filter 처리
                            HybridConfig.serviceFilter = jObj.getString("ServiceFilter")
                            // Loggable is read only in debuggable builds, so in release builds a
                            // missing key does not fail parsing.
                            HybridConfig.loggable = if (isDebuggable) jObj.getBoolean("Loggable") else false

                            HybridConfig.fileEncryption = jObj.getBoolean("FileEncryption")

                            // The filter and rule table are read only when encryption is on, so
                            // both keys may be absent otherwise.
                            if (HybridConfig.fileEncryption) {
                                HybridConfig.fileEncryptionFilter = jObj.getString("FileEncryptionFilter")

                                if (HybridConfig.fileEncryptionFilter.isNotBlank()) {
                                    // A semicolon list such as ";js;css;" becomes ["js", "css"].
                                    HybridData.fileEncryptionFilter =
                                            ArrayList(HybridConfig.fileEncryptionFilter.removePrefix(";").removeSuffix(";").trim().split(";"))
                                } else
                                    HybridData.fileEncryptionFilter = ArrayList()

                                // Each rule maps a location to a type in a new ConcurrentHashMap,
                                // so readers on other threads can use the table while it is
                                // replaced; a duplicate location keeps the later type.
                                val encryptRuleTableArrayObj = jObj.getJSONArray("FileEncryptionRuleTable")
                                HybridData.fileEncryptionRuleTable = ConcurrentHashMap()

                                for (i in 0 until encryptRuleTableArrayObj.length()) {
                                    val encryptRuleTableArrayObjItem = encryptRuleTableArrayObj.getJSONObject(i)
                                    HybridData.fileEncryptionRuleTable?.put(encryptRuleTableArrayObjItem.getString("location"),
                                            encryptRuleTableArrayObjItem.getString("type"))
                                }
                            }

                            // Decides in checkAndRequestPermissions whether missing permissions go
                            // through the handler's screen or straight to the system dialog.
                            HybridConfig.showPermission = jObj.getBoolean("ShowPermission")

                            // In-App Update Options

                            val inAppUpdateOption = jObj.getJSONObject("InAppUpdateOptions")
                            // A missing or blank Type falls back to native, which turns off
                            // setWebViewStatus and setWebviewProgress.
                            HybridConfig.inAppUpdateType = try {
                                inAppUpdateOption.getString("Type").let { it.ifBlank { "native" } }
                            } catch (je: JSONException) {
                                "native"
                            }
                            // Lowercased because the image setters compare it with "server".
                            HybridConfig.inAppUpdateTarget = inAppUpdateOption.getString("Target").lowercase(Locale.getDefault())
                            HybridConfig.inAppUpdateBackgroundPortraitImage = inAppUpdateOption.getString("BackgroundImage_portrait")
                            HybridConfig.inAppUpdateBackgroundLandscapeImage = inAppUpdateOption.getString("BackgroundImage_landscape")

                            val inAppUpdateOptionForProgress = inAppUpdateOption.getJSONObject("progress")
                            HybridConfig.inAppUpdateProgressImage = inAppUpdateOptionForProgress.getString("Image")

                            val inAppUpdateOptionForCopyright = inAppUpdateOption.getJSONObject("copyright")
                            HybridConfig.inAppUpdateCopyrightText = inAppUpdateOptionForCopyright.getString("Text")
                            HybridConfig.inAppUpdateCopyrightTextColor = inAppUpdateOptionForCopyright.getString("TextColor")
                            HybridConfig.inAppUpdateCopyrightTextSize = inAppUpdateOptionForCopyright.getString("TextSize")

                            // The service starts only after every earlier field has parsed, so a
                            // parse failure never starts it.
                            if (HybridConfig.securityPolicy) startHybridService()
                        } catch (je: JSONException) {
                            isParsingSuccess = false
                        }

                        // jObj is guaranteed set here, since isParsingSuccess stays true only if
                        // the try completed.
                        if (isParsingSuccess) {
                            try {
                                try {
                                    // A ResourceLocation block that is missing or malformed does
                                    // not fail start-up; everything falls back to local resources
                                    // with the default engine and script paths.
                                    loadResourceLocation(jObj)
                                } catch (je: JSONException) {
                                    // fall back to local resources when ResourceLocation cannot be read
                                    HybridConfig.resourceLocationBase = "local"
                                    HybridData.resourceLocationIsLocal = true
                                    HybridData.resourceLocationEngineIsLocal = true
                                    HybridData.resourceLocationHybridJSIsLocal = true
                                    HybridData.resourceLocationExceptionTable = ArrayList()
                                    HybridData.resourceLocationExceptionFilter = ArrayList()
                                    HybridConfig.resourceLocationEnginePath = "/websquare/"
                                    HybridConfig.resourceLocationHybridJSPath = "/"
                                }

                                // Success returns from the callback so the failure report below
                                // runs only on the failure paths.
                                onInitConfigFinished(true)
                                return@response

                            } catch (je: JSONException) {
                                // 이후 에러 발생하는 종류
                                // 1. json parsing 에러
                            }
                        }

                        // The failure is reported before the dialog, and the dialog shows the raw
                        // response body for diagnosis.
                        onInitConfigFinished(false)

                        if (!isFinishing) {
                            // Message resource shared by all server and config errors.
                            val msg1 = resources.getString(getResourceID("error_N000", "string"))
                            AlertDialog.Builder(this)
                                    .setTitle("")
                                    .setMessage("$msg1 (Reason = ${String(response.data)})")
                                    .setPositiveButton(android.R.string.ok, { _, _ ->
                                        finish()
                                    })
                                    .setCancelable(false)
                                    .show()
                                    .getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .clearFocus()
                        }
                    }
                }
            }
        } catch (mue: MalformedURLException) {
            if (!isFinishing) {
                // The invalid_url message has a format slot that receives the request URL.
                val msg = resources.getString(getResourceID("invalid_url", "string")).format(url)
                AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                        .setCancelable(false)
                        .show()
                        .getButton(AlertDialog.BUTTON_NEGATIVE)
                        .clearFocus()
            }
        }
    }

    /**
     * Turns the ResourceLocation block into the local or remote flags, paths and exception lists
     * that decide where the engine, hybrid scripts and other files load from. Missing required
     * keys throw JSONException to the caller, which falls back to local.
     */
    private fun loadResourceLocation(json: JSONObject) {
        val resourceLocationObj = json.getJSONObject("ResourceLocation")
        // Base, EngineLocation.value and HybridJSLocation.value are lowercased, so "Local" and
        // "LOCAL" both mean local.
        HybridConfig.resourceLocationBase = resourceLocationObj.getString("Base").lowercase(Locale.getDefault())

        val v1ResourceLocationEngineObj = resourceLocationObj.getJSONObject("EngineLocation")
        val v1ResourceLocationHybridJSOpj = resourceLocationObj.getJSONObject("HybridJSLocation")

        HybridConfig.resourceLocationEngineLocation = v1ResourceLocationEngineObj.getString("value").lowercase(Locale.getDefault())
        HybridConfig.resourceLocationHybridJSLocation = v1ResourceLocationHybridJSOpj.getString("value").lowercase(Locale.getDefault())

        // extra_Files is optional; when absent the empty string adds nothing to the file list.
        HybridConfig.resourceLocationHybridJSExtraFiles = try {
            v1ResourceLocationHybridJSOpj.getString("extra_Files")
        } catch (je: JSONException) {
            ""
        }

        // For example "a.js;b/;" appends "a.js" and "b/" to the list set in initCryptoAndDb.
        if (HybridConfig.resourceLocationHybridJSExtraFiles.isNotEmpty())
            HybridData.resourceLocationHybridJSFileList.addAll(HybridConfig.resourceLocationHybridJSExtraFiles.removeSuffix(";").split(";"))

        HybridConfig.resourceLocationExceptionFilter = resourceLocationObj.getString("ExceptionFilter")
        HybridConfig.resourceLocationExceptionTable = resourceLocationObj.getJSONArray("ExceptionTable")

        // The whole-app base, the engine and the hybrid scripts are decided separately, so a
        // remote base can still use a local engine.
        HybridData.resourceLocationIsLocal = HybridConfig.resourceLocationBase == "local"
        HybridData.resourceLocationEngineIsLocal = HybridConfig.resourceLocationEngineLocation == "local"

        // A local engine always uses "/websquare/"; a remote engine uses its location value, or
        // the same default when that key is missing.
        HybridConfig.resourceLocationEnginePath = if (HybridData.resourceLocationEngineIsLocal) "/websquare/" else {
            try {
                v1ResourceLocationEngineObj.getString("location")
            } catch (je: JSONException) {
                "/websquare/"
            }
        }
        HybridData.resourceLocationHybridJSIsLocal = HybridConfig.resourceLocationHybridJSLocation == "local"

        // Remote hybrid scripts read location_Android, defaulting to "/".
        HybridConfig.resourceLocationHybridJSPath = if (HybridData.resourceLocationHybridJSIsLocal) "/" else {
            try {
                v1ResourceLocationHybridJSOpj.getString("location_Android")
            } catch (je: JSONException) {
                "/"
            }
        }

        // A fresh list replaces any earlier one, so running this twice does not duplicate filters.
        HybridData.resourceLocationExceptionFilter = ArrayList()

        if (HybridConfig.resourceLocationExceptionFilter.isNotEmpty())
            HybridData.resourceLocationExceptionFilter.addAll(HybridConfig.resourceLocationExceptionFilter.removeSuffix(";").split(";"))

        HybridData.resourceLocationExceptionTable = ArrayList()
        // Each entry pairs a Location with its semicolon-separated Filter list. A missing Filter
        // gives an empty list; a missing Location throws to the caller.
        for (i in 0 until HybridConfig.resourceLocationExceptionTable.length()) {
            val jObj = HybridConfig.resourceLocationExceptionTable.getJSONObject(i)
            val location = jObj.getString("Location")
            // "x.html;y.html;" becomes ["x.html", "y.html"]; removeSuffix handles only one
            // trailing semicolon.
            val filter = try {
                ArrayList(jObj.getString("Filter").removeSuffix(";").split(";"))
            } catch (je: JSONException) { ArrayList<String>() }

            val resourceLocationExceptionFilterTable = ResourceLocationExceptionTable(location, filter)

            HybridData.resourceLocationExceptionTable.add(resourceLocationExceptionFilterTable)
        }

        // Remote-only is set only when the base, engine and scripts are all remote and there are
        // no exceptions. This method never sets it back to false.
        if (!HybridData.resourceLocationIsLocal && HybridData.resourceLocationExceptionFilter.isEmpty()
                && HybridData.resourceLocationExceptionTable.isEmpty() && !HybridData.resourceLocationEngineIsLocal
                && !HybridData.resourceLocationHybridJSIsLocal) HybridData.resourceLocationRemoteOnly = true
    }

    /**
     * The Fuel callback may run off the main thread, so the dialog is posted with runOnUiThread.
     * If the activity is already finishing, it just finishes.
     */
    private fun showServerErrorDialog(responseError: Response) {
        if (!isFinishing) {
            runOnUiThread {
                // Checked again inside the runnable because the activity may start finishing
                // between posting and running.
                if (!isFinishing) {
                    AlertDialog.Builder(this@InAppUpdate)
                            .setTitle("")
                            .setMessage(resources.getString(getResourceID("error_N000", "string")) + " (Code = ${responseError.statusCode})")
                            .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                            .setCancelable(false)
                            .show()
                            .getButton(AlertDialog.BUTTON_NEGATIVE)
                            .clearFocus()
                }
            }
        } else
            finish()
    }

    /**
     * Same pattern as showServerErrorDialog, but without a status code, because the server
     * answered with a license error.
     */
    private fun showInvalidLicenseDialog() {
        Log.d(logTag, "SelvoLio License is invalid. Please Check license file in server.")

        if (!isFinishing) {
            runOnUiThread {
                if (!isFinishing) {
                    AlertDialog.Builder(this@InAppUpdate)
                            .setTitle("")
                            .setMessage(resources.getString(getResourceID("error_N000", "string")))
                            .setPositiveButton(android.R.string.ok, { _, _ -> finish() })
                            .setCancelable(false)
                            .show()
                            .getButton(AlertDialog.BUTTON_NEGATIVE)
                            .clearFocus()
                }
            }
        } else
            finish()
    }

    /**
     * Fills the whole container with the WebView; onDestroy removes it again through
     * removeAllViews on the same container.
     */
    protected fun attachWebviewToContainer() {
        mainWebview.layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The cast throws if the layout has no selvolio_webview_layout, because the lookup then
        // returns null.
        val webviewLayout = getViewByIdName("selvolio_webview_layout") as CoordinatorLayout

        webviewLayout.addView(mainWebview)
    }

    /**
     * Returns null when the name is unknown, since getResourceID then yields 0.
     */
    fun getViewByIdName(id: String): View? {
        return findViewById(getResourceID(id, "id"))
    }

    /**
     * Request 2001 is the WebView camera capture. Its result is handed to the page's file chooser
     * callback, and both shared camera fields are cleared either way.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // webview camera request
        if (requestCode == 2001) {
            if (resultCode == Activity.RESULT_OK) {
                // The photo's URI was stored before the camera started, so the result intent is
                // built from it rather than from the returned intent.
                val returnIntent = Intent().apply {
                    data = HybridData.webViewCameraUri
                }

                // FileChooserParams.parseResult exists only from Lollipop, so on older versions a
                // successful capture leaves the callback uncalled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    HybridData.webViewFilePathsCallback?.onReceiveValue(
                            WebChromeClient.FileChooserParams.parseResult(
                                    resultCode, returnIntent
                            )
                    )
                }
            } else
                HybridData.webViewFilePathsCallback?.onReceiveValue(null)

            // Cleared so a later chooser does not reuse a stale callback or URI.
            HybridData.webViewCameraUri = null
            HybridData.webViewFilePathsCallback = null
        }

        super.onActivityResult(requestCode, resultCode, intent)
    }

    // In App Update Background Image Setting
    fun setInAppUpdateBackgroundImg() {
        // With a server target, the images come from files downloaded into storage; otherwise they
        // come from bundled drawables chosen by orientation.
        val bgImage = findViewById<ImageView>(getResourceID("inappupdate_background", "id"))

        if (bgImage != null) {
            // The server-named path goes through resolveStorageFile, so a path leading outside the
            // storage directory gives null and no image is set.
            if (HybridConfig.inAppUpdateTarget == "server") {
                val bgImageFile = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    resolveStorageFile(HybridConfig.inAppUpdateBackgroundPortraitImage)
                } else {
                    resolveStorageFile(HybridConfig.inAppUpdateBackgroundLandscapeImage)
                }

                // A file that has not been downloaded yet leaves the current image in place.
                if (bgImageFile != null && bgImageFile.exists()) {
                    val bmp = BitmapFactory.decodeFile(bgImageFile.absolutePath)

                    // A signature set to the current time never matches a cache entry, so Glide
                    // reloads the image every time.
                    Glide.with(this).load(Utility.resizeBitmapForMaxSize(bmp)).apply(
                            RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                            .into(bgImage)
                }
            } else {
                // Bundled images are chosen by orientation at the moment of the call;
                // onConfigurationChanged calls this again after a rotation.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    bgImage.setImageResource(getResourceID("inappupdate_portrait", "drawable"))
                } else {
                    bgImage.setImageResource(getResourceID("inappupdate_landscape", "drawable"))
                }
            }
        }
    }

    // In App Update Progress Image Setting
    fun setInAppUpdateProgressImg() {
        // Same source rules as the background image; the bundled fallback is the
        // inappupdate_loading drawable.
        val progressImage = findViewById<ImageView>(getResourceID("inappupdate_progress", "id"))

        if (progressImage != null) {
            // The file is passed to Glide directly rather than decoded first, so animated formats
            // stay intact.
            if (HybridConfig.inAppUpdateTarget == "server") {
                val progressImageFile = resolveStorageFile(HybridConfig.inAppUpdateProgressImage)

                if (progressImageFile != null && progressImageFile.exists()) {
                    Glide.with(this).load(progressImageFile).apply(
                            RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                            .into(progressImage)
                }
            } else {
                // getResourceID returns an Int, so Glide loads it as a drawable resource ID.
                Glide.with(this).load(getResourceID("inappupdate_loading", "drawable")).apply(
                        RequestOptions().signature(ObjectKey(System.currentTimeMillis())))
                        .into(progressImage)
            }
        }
    }

    /**
     * Maps a server-supplied path to a file inside the storage directory, or returns null when
     * canonicalization fails or the resolved file lies outside it.
     */
    private fun resolveStorageFile(relativePath: String): File? {
        return try {
            // The extra "/" is dropped by canonicalPath, so "/data/app/" becomes "/data/app".
            val basePath = File(HybridData.storagePath + "/").canonicalPath
            // The separator is added back so that "/data/app" does not match a sibling such as
            // "/data/app2/x".
            val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
            // A leading slash is removed so the path resolves under the base. Canonicalizing
            // collapses "..", so "../x.png" resolves to "/data/x.png" and fails the prefix test.
            val file = File(basePath, relativePath.removePrefix("/")).canonicalFile
            // "img/bg.png" under "/data/app" becomes "/data/app/img/bg.png", which starts with
            // "/data/app/" and is returned.
            if (file.path.startsWith(prefix)) file else null
        } catch (ioe: IOException) {
            null
        }
    }

    // In App Update Update Copyright Text Setting
    fun setInAppUpdateCopyrightText() {
        val copyrightTextView = findViewById<TextView>(getResourceID("inappupdate_copyright", "id"))

        if (copyrightTextView != null) {
            copyrightTextView.text = HybridConfig.inAppUpdateCopyrightText
            // The color works with or without a leading "#": both "FF0000" and "#FF0000" become
            // "#FF0000". Color.parseColor throws on anything it cannot parse.
            copyrightTextView.setTextColor(Color.parseColor("#${HybridConfig.inAppUpdateCopyrightTextColor.removePrefix("#")}"))
            // The size string is read as density-independent pixels; text that is not a number
            // makes toFloat throw NumberFormatException.
            copyrightTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    HybridConfig.inAppUpdateCopyrightTextSize.toFloat()
            )
        }
    }

    // check webview supported
    private fun isWebviewSupported(): Boolean {
        // Stay empty when a package is not installed, which never matches an entry in
        // invalidWebviewVersion.
        var chromeVersion: String? = ""
        var systemWebViewVersion: String? = ""

        // Below Lollipop no check is made and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                val packageInfo = packageManager.getPackageInfo("com.android.chrome", 0)
                chromeVersion = packageInfo?.versionName?.trim()
            } catch (nnf: PackageManager.NameNotFoundException) {}

            Log.d(logTag, "ChromeVersion = $chromeVersion")

            try {
                val packageInfo = packageManager.getPackageInfo("com.google.android.webview", 0)
                systemWebViewVersion = packageInfo?.versionName?.trim()
            } catch (nnf: PackageManager.NameNotFoundException) {}

            Log.d(logTag, "SystemWebView Version = $systemWebViewVersion")

            // From Android N, an enabled Chrome decides the result; otherwise the system WebView
            // version does. If Chrome is not installed, the exception is swallowed and the method
            // falls through to true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    val packageInfo = packageManager.getPackageInfo("com.android.chrome", 0)

                    // The !! throws if the package info has no application info.
                    val enabledChrome = packageInfo?.applicationInfo?.enabled!!
                    if (enabledChrome) {
                        chromeAvailable = true

                        // chromeAvailable is set first, so initConfig names Chrome in its error
                        // message.
                        return !invalidWebviewVersion.contains(chromeVersion)
                    } else {
                        // With Chrome disabled, only the system WebView version is tested.
                        return !invalidWebviewVersion.contains(systemWebViewVersion)
                    }
                } catch (nnf: PackageManager.NameNotFoundException) { }
            } else {
                // On Lollipop and Marshmallow only the system WebView version is tested.
                chromeAvailable = false

                return !invalidWebviewVersion.contains(systemWebViewVersion)
            }
        }

        return true
    }

    /**
     * Reads the server list embedded as a string resource, logs each entry, and starts config for
     * one server, or shows a picker in debuggable builds with several entries.
     */
    private fun loadConfigFromYaml(isDebuggable: Boolean) {
        // The resource holds a bracketed, comma-separated list of byte values.
        val configYaml = getString(getResourceID("SelvoLioConfig_Server", "string")).trim()
        // substring(1, length - 1) drops the surrounding brackets before splitting on commas.
        val inputStream = configYaml.trim().substring(1, configYaml.trim().length - 1).split(",").toTypedArray()

        val yamlData = ByteArray(inputStream.size)
        for (i in yamlData.indices) {
            // Each element must be an integer from -128 to 127, or toByte throws
            // NumberFormatException.
            yamlData[i] = inputStream[i].trim().toByte()
        }

        // The bytes are decoded as UTF-8 to recover the YAML text.
        val configString = String(yamlData, Charset.forName("UTF-8"))

        val yaml = Yaml()
        // The YAML document must be a map with a Server list; otherwise JSONObject.getJSONArray
        // throws.
        val obj = yaml.loadAs(configString, Map::class.java)
        // Each Server entry must carry Name, AppID and ServerURL for the branches below.
        val serverArrJson = JSONObject(obj).getJSONArray("Server")

        for (i in 0 until serverArrJson.length()) {
            Log.d(logTag, serverArrJson.getJSONObject(i).toString())
        }

        // Release builds ignore every entry except the one named exactly "Release".
        if (!isDebuggable) {
            var releaseJobj: JSONObject? = null

            for (idx in 0 until serverArrJson.length()) {
                // The loop does not stop early, so if several entries are named Release, the last
                // one wins.
                if (serverArrJson.getJSONObject(idx).getString("Name") == "Release") releaseJobj = serverArrJson.getJSONObject(idx)
            }

            // Without a Release entry only a log line is written, so neither config nor
            // onInitConfigFinished follows.
            if (releaseJobj == null) {
                Log.d(logTag, "Release Node is not defined in SelvoLioConfig.yaml.")
            } else {
                setHybridConfig(releaseJobj.getString("AppID"), releaseJobj.getString("ServerURL"), isDebuggable)
            }
        } else {
            // A debuggable build with exactly one entry uses it directly, without a picker.
            if (serverArrJson.length() == 1) {
                setHybridConfig(serverArrJson.getJSONObject(0).getString("AppID"), serverArrJson.getJSONObject(0).getString("ServerURL"), isDebuggable)
            } else {
                // With several entries the user picks one, and configuration continues from the
                // picker's click listener.
                showServerSelectList(serverArrJson, isDebuggable)
            }
        }
    }

    /* SelvoLioConfig.yaml Server 설정. */
    private fun showServerSelectList(serverList: JSONArray, isDebuggable: Boolean) {
        // The picker is added on top of the main container, which fades in over 300 ms.
        val webView = findViewById<FrameLayout>(getResourceID("selvolio_main_Webview", "id"))!!

        // fillAfter keeps the final alpha once the animation ends.
        val startFadeInAnimation = AlphaAnimation(0f, 1f).apply { duration = 300; fillAfter = true }
        webView.startAnimation(startFadeInAnimation)

        // The inflated view is kept in serverListView so dismissServerListView can remove it
        // later.
        serverListView = View.inflate(this, getResourceID("selvolio_select_server", "layout"), null)
        webView.addView(serverListView)

        val serverListRecyclerView = findViewById<RecyclerView>(getResourceID("select_server_list", "id"))!!
        val serverListAdapter = ServerListAdapter(this, serverList)

        serverListRecyclerView.addItemDecoration(
                DividerItemDecoration(
                        this, LinearLayoutManager(this).orientation
                )
        )
        serverListRecyclerView.adapter = serverListAdapter

        // The listener runs its work on the UI thread, and the serverSelected latch accepts only
        // the first selection.
        serverListAdapter.setListener(object : ServerListAdapter.ServerClickListener {
            override fun onServerSelected(position: Int) {
                runOnUiThread {
                    // The latch is never reset in this class, so a failed request cannot be
                    // retried from the same picker.
                    if (!serverSelected) {
                        serverSelected = true

                        val appId = serverList.getJSONObject(position).getString("AppID")
                        val serverUrl = serverList.getJSONObject(position).getString("ServerURL")

                        setHybridConfig(appId, serverUrl, isDebuggable)
                    }
                }
            }
        })
    }

    /**
     * Removes the picker only if it exists and is visible; a hidden picker is left attached.
     */
    fun dismissServerListView() {
        if (serverListView != null) {
            val webView = findViewById<FrameLayout>(getResourceID("selvolio_main_Webview", "id"))!!

            // The fade-out starts, but the view is hidden and removed at once, so the animation
            // has no visible effect.
            if (serverListView?.visibility == View.VISIBLE) {
                val startFadeOutAnimation = AlphaAnimation(1f, 0f).apply { duration = 300; fillAfter = true }
                serverListView?.startAnimation(startFadeOutAnimation)
                serverListView?.visibility = View.GONE
                webView.removeView(serverListView)
                serverListView = null
            }
        }
    }

    /**
     * Stores the server identity in HybridConfig before requesting, because requestHybridConfig
     * builds its URL and body from those fields.
     */
    fun setHybridConfig(appID: String, serverUrl: String, isDebuggable: Boolean) {
        HybridConfig.appId = appID
        HybridConfig.serverUrl = serverUrl
        HybridConfig.serverType = "selvolio"

        requestHybridConfig(isDebuggable)
    }

    /**
     * The !! throws if the asset list comes back null. An empty folder leaves webviewFont
     * unchanged.
     */
    private fun loadNativeFonts() {
        assets.list("native-font")!!.also { it ->
            if (it.isNotEmpty()) {
                // A new list replaces any earlier one, so fonts are not added twice when this runs
                // again.
                HybridConfig.webviewFont = ArrayList()

                it.forEach { assetFontFileName ->
                    HybridConfig.webviewFont?.add(assetFontFileName)
                }
            }
        }
    }

    /**
     * Tablet Check
     */
    private fun isTablet(): Boolean {
        // Keeps only the size bits of screenLayout.
        val xLarge = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // 3 is SCREENLAYOUT_SIZE_LARGE, so both large and xlarge screens count as tablets.
        return xLarge >= 3
    }
}
