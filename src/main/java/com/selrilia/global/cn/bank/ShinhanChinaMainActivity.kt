/*
 * Hosts a hybrid web screen and drives its startup chain. Config loading leads to a server status
 * check and a server URL fetch. A successful permission result leads to either a root check or the
 * in-app update. A successful update sets updateFinished, and runWhenReady then posts a refresh
 * once permissionGranted is also true. Each resume can reload the page after more than ten minutes
 * away, re-checks the network, libraries and tracer, and shows alerts on failure. The other
 * members are helpers for dialogs, localized strings, page loads through loadPostUrl and server
 * requests, with Fuel callbacks run on the UI thread.
 */
package com.selrilia.global.cn.bank

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import com.evvavel.auth.ActivityCloseLambda
import com.evvavel.auth.ActivityFinishLambda
import com.evvavel.auth.ActivityResultCallback
import com.evvavel.auth.AlertDialogHelper
import com.evvavel.auth.ServiceLocator
import com.evvavel.auth.AppLogger
import com.evvavel.auth.AppSettings
import com.evvavel.auth.AuthConstants
import com.evvavel.auth.AuthResponseHandler2
import com.evvavel.auth.ButtonClickAction
import com.evvavel.auth.CachedResponseLambda
import com.evvavel.auth.CallbackClickListener
import com.evvavel.auth.ClickActionWrapper
import com.evvavel.auth.CodeGuardErrorCallback
import com.evvavel.auth.FinishActivityLambda
import com.evvavel.auth.LibraryIntegrityChecker
import com.evvavel.auth.MainActivityRefreshRunnable
import com.evvavel.auth.NetworkCheckTask
import com.evvavel.auth.NoopAction
import com.evvavel.auth.OptionalStringCallback
import com.evvavel.auth.ProgressDialogFragment
import com.evvavel.auth.RootCheckResultHandler
import com.evvavel.auth.ServerConfigWriter
import com.evvavel.auth.ServerRequestHandler
import com.evvavel.auth.ShowPopupCallback
import com.evvavel.auth.AuthPreferences
import com.evvavel.auth.SubmitRequestCoroutine
import com.evvavel.auth.TracerDetector
import com.evvavel.auth.VersionCheckCallback
import com.evvavel.auth.XmlParserLauncher
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpGet
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.model.HybridData
import syvitec.selvolio.utility.Log
import java.util.Locale
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.cordova.CordovaActivity
import org.json.JSONObject
import org.w3c.dom.Document

class ShinhanChinaMainActivity : InAppUpdate() {

    /**
     * Set in onCreate and in every onPause; onResume subtracts it from the current time to decide
     * whether the page is stale.
     */
    var lastPauseTime: Long = 0
    /**
     * Non-null while a progress dialog is showing, so showProgressDialog never stacks a second
     * one.
     */
    var progressDialog: ProgressDialogFragment? = null

    var configLoaded = false
    /**
     * Becomes true only after a successful in-app update; it gates the resume reload, the back-key
     * exit prompt and runWhenReady.
     */
    var updateFinished = false
    var permissionGranted = false
    /**
     * Makes the root-check or update branch in onPermissionGranted run at most once, even if
     * permission results arrive repeatedly.
     */
    var permissionChecked = false

    /**
     * Assigned only in initHybridConfig; calling requestLogin or requestAuth earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverAuth: ServerRequestHandler
    var pendingUrl: String = ""

    fun isConfigLoaded(): Boolean = configLoaded


    override fun onCreate(savedInstanceState: Bundle?) {

        AppSettings.logLevel = if(AppSettings.offlineMode) AppLogger.INFO else AppLogger.NONE

        // Added before super.onCreate, so the entry is already in the list when the superclass's
        // onCreate runs.
        essentialPermissionStrArr.add(AuthConstants.decodeString(""))

        super.onCreate(savedInstanceState)

        // 40000 ms, i.e. a 40 second timeout for every request made through the shared FuelManager
        // instance.
        FuelManager.instance.timeoutInMillisecond = 40000
        // Fuel 의 응답 콜백은 화면을 다루므로 UI 스레드에서 실행한다
        FuelManager.instance.callbackExecutor = Executor { runOnUiThread(it) }

        // header 정보 저장
        HybridData.baseHeaderMap.put(TracerDetector.decodeString(""), AuthConstants.decodeString(""))


        // 쿠키 허용
        CookieManager.getInstance().setAcceptCookie(true)

        ServiceLocator.instance.loadLanguage(this)

        // Starts the background clock at creation, so elapsed time on resume is measured from here
        // until the first pause.
        lastPauseTime = System.currentTimeMillis()

        // The layout is looked up by name through getResourceID instead of a generated R.layout
        // constant.
        setContentView(this.getResourceID(TracerDetector.decodeString(""), AuthConstants.decodeString("")))

        // HYBRID fragment 설정 및 추가.
        this.attachWebviewToContainer()

        // load hybrid config
        initConfig()
    }

    override fun onResume() {
        super.onResume()

        // Before the update finishes, the startup chain is still pending, so no reload is
        // attempted.
        if(this.updateFinished){
            // 10분 이상 앱이 백그라운드로 내려가 있던 경우 페이지를 다시 불러온다
            Log.d(CordovaActivity.TAG, AuthConstants.decodeString("")+ ( System.currentTimeMillis() - lastPauseTime))
            // Strict comparison: resuming 601000 ms after the pause reloads, but exactly 600000 ms
            // does not.
            if(System.currentTimeMillis() - lastPauseTime > 600000L){
                loadPostUrl(TracerDetector.decodeString(""))
            }
        }

        // The network check is delayed 100 ms so it runs after this resume pass completes.
        Handler().postDelayed(NetworkCheckTask(this), 100L)

        if(!LibraryIntegrityChecker.checkLibraries(this)){ // 파일 변조 체크
            // Both integrity checks run on every resume, so both alerts can appear one after the
            // other; this one finishes the activity when dismissed.
            showAlert(getLocalizedString(R.string.codeguard_error), ActivityFinishLambda(this))
        }

        if(TracerDetector().isTracerPresent()){ // 디버깅 세션 실행여부 체크
            showAlert(getLocalizedString(R.string.debug_error), ActivityCloseLambda(this))
        }

    }

    override fun onPause() {
        super.onPause()
        lastPauseTime = System.currentTimeMillis()
        // Persists in-memory web cookies to storage while the app goes to the background.
        CookieManager.getInstance().flush()
    }

    /**
     * 설정 로딩이 끝난 후 호출된다.
     * 성공했다면 서버 상태를 확인한다.
     * @param result 설정 로딩 결과
     * */
    override fun onInitConfigFinished(result: Boolean) {
        // A failed config load stops the chain here; no server check or URL fetch is made.
        if (!result) {
            return
        }

        // Both requests are asynchronous Fuel GETs started together, so their callbacks can arrive
        // in either order.
        this.checkServerStatus (ActivityResultCallback(this))
        fetchServerUrl()
    }

    /**
     * permission 처리 후 처리 결과 받는 메소드
     * @param result permission 처리 결과
     * */
    override fun onPermissionGranted(result: Boolean) {
        if (!result) {
            return
        }
        // A repeated successful result is ignored once the branch below has started.
        if(this.permissionChecked == true){
            return
        }

        this.permissionChecked = true

        // 루팅 체크 및 이니셜라이징 순서 거침.
        if(AppSettings.telemetryEnabled){
            var rootCheckerRoutine = RootCheckerRoutine(TracerDetector.decodeString(""))
            // With telemetry on, the update is not started here; the routine and this activity are
            // handed to RootCheckResultHandler instead.
            rootCheckerRoutine.checkRooting(this, RootCheckResultHandler(this, rootCheckerRoutine))
            return
        }

        this.startInAppUpdate()
    }

    /**
     * inapp update 처리 완료후 결과값 받는 곳
     * @param result update 작업 결과
     * */
    override fun onInAppUpdateFinished(result: Boolean) {
        if (!result) {
            return
        }
        // Recorded before runWhenReady, which returns early unless this flag is set.
        this.updateFinished = true
        this.runWhenReady()
    }

    /**
     * Both updateFinished and permissionGranted must be true; whichever step completes last
     * triggers the refresh, which is posted to the UI thread.
     */
    private fun runWhenReady() {
        if (!updateFinished) return

        if(permissionGranted == false){
            return
        }

        runOnUiThread(MainActivityRefreshRunnable(this@ShinhanChinaMainActivity))
    }

    /**
     * Records the request start time and hands it, with the optional data, to CachedResponseLambda
     * along with the response.
     */
    fun checkServerVersion (data: String? = null) {

        val startTime = System.currentTimeMillis()

        (HybridConfig.serverUrl + TracerDetector.decodeString("") ).httpGet()
            .response(CachedResponseLambda(this, startTime, data))
    }

    /**
     * Same request pattern as checkServerVersion, with its response handled by
     * AuthResponseHandler2.
     */
    private fun fetchServerUrl () {
        val startTime = System.currentTimeMillis()

        (HybridConfig.serverUrl + TracerDetector.decodeString("")).httpGet()
                .response(AuthResponseHandler2(this, startTime ))
    }

    fun postJson(json: JSONObject? = null) {
        // Runs the submission on Dispatchers.Default; postJson returns right away without waiting
        // for it.
        CoroutineScope(Dispatchers.Default).launch {
            SubmitRequestCoroutine(this@ShinhanChinaMainActivity, json).run()
        }
    }


    /**
     * BACK HARDWARE KEY 누름에 대한 처리
     * @param event - back key가 눌렸을 때 들어오는 키이벤트
     * */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The back key is always consumed (true), even when ACTION_DOWN is forwarded to super; any
        // other key is forwarded and reported as unhandled (false).
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (event.action == KeyEvent.ACTION_UP) {
                    // 백키 눌렀을때, fragmentManager 를 통해 현재 실행중인 fragment가 있는지 체크
                    if (supportFragmentManager.backStackEntryCount > 0) {
                        // With fragments on the back stack, the key is swallowed without popping
                        // them.
                        return true
                    }

                    // Before the update finishes, back does nothing; afterwards it asks whether to
                    // exit, and only the left button finishes the activity.
                    if(updateFinished){
                        // 앱 종료 여부 확인
                        showConfirmDialog(getLocalizedString(R.string.exit_or_not),
                            FinishActivityLambda(this),
                            NoopAction())
                    }
                    return true
                }
                super.dispatchKeyEvent(event)
                true
            }
            else -> {
                super.dispatchKeyEvent(event)
                false
            }
        }
    }

    /**
     * Only cellular, Wi-Fi or Ethernet count as connected (mobile or Wi-Fi below API 23); a
     * network with any other transport, or no active network, returns false.
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(TracerDetector.decodeString("")) as ConnectivityManager?
        // praktis untuk android api 23 ke atas, mengetes koneksi aktif
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                val capabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        return true
                    }
                }
            }
        } else {
            if (connectivityManager != null) {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null) {
                    if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                        return true
                    } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                        return true
                    }
                }
            }
        }
        return false
    }



    /**
     * 언어별 resource가 정의되는 공통메서드.
     * @param resourceId - 가져오고자 하는 string.xml id
     * @return resourceId에 해당하는 문자열
     * */
    fun getLocalizedString(resourceId: Int): String {
        // 현재 사용자 설정 언어를 가져온다.
        val prefs = this.getSharedPreferences(AuthConstants.decodeString(""), 0)
        val language = prefs.getString(TracerDetector.decodeString(""), AuthConstants.decodeString(""))

        val resources = this.resources
        val configuration =  resources.configuration
        val tempConfiguration = Configuration(configuration)
        // The !! throws NullPointerException if getString yields null.
        tempConfiguration.setLocale(Locale(language!!))
        // A throwaway context carries the chosen locale, so the lookup uses that language without
        // changing this activity's own configuration.
        val tempContext: Context = this.createConfigurationContext(tempConfiguration)

        return tempContext.getText(resourceId).toString()
    }


    /**
     * 프로그래스 다일로그를 보여주는 함수.
     * 지정된 이미지뷰가 화면에 보이는 중이라면 프로그래스를 보여주지 않는다.
     * */
    fun showProgressDialog() {
        if (progressDialog == null) {
            val currentUi = findViewById<ImageView?>(this.getResourceID(TracerDetector.decodeString(""), AuthConstants.decodeString("")))
            if(currentUi != null){
                // Skipping here leaves progressDialog null, so a later call tries again once the
                // image view is hidden.
                if(currentUi.visibility == View.VISIBLE){
                    return
                }
            }
            progressDialog = ProgressDialogFragment()
            // Not cancelable, so back or an outside tap cannot close it; only
            // dismissProgressDialog does.
            progressDialog?.isCancelable = false
            progressDialog?.show(supportFragmentManager, ProgressDialogFragment::class.java.name)
        }
    }

    /**
     * 프로그래스 다일로그를 종료하는 함수.
     * */
    fun dismissProgressDialog() {
        progressDialog?.apply {
            dismiss()
            // Clearing the field lets the next showProgressDialog create a fresh dialog.
            progressDialog = null
        }
    }

    fun showAlert(message: String, callback: (()->Unit)? = null){
        val alertDialogHelper = AlertDialogHelper(this)
        // A single-button dialog; the optional callback is wrapped together with the helper that
        // owns the dialog.
        alertDialogHelper.showConfirmDialog(message, CallbackClickListener(callback, alertDialogHelper))
    }

    fun openSimpleAuth(){
        // The PIN type is stored as its enum ordinal before the page is loaded.
        AuthPreferences.saveAuthPreference(this, AuthConstants.SimpleAuthType.PIN.ordinal)
        this.loadPostUrl(AuthConstants.decodeString(""))
    }

    fun openMainPage(){
        this.loadPostUrl(AuthConstants.decodeString(""))
    }

    fun openErrorPage(){
        this.loadPostUrl(TracerDetector.decodeString(""))
    }

    fun reloadWithStatus(){
        loadPostWithStatus()
    }

    private fun loadPostWithStatus(){
        val status = AuthPreferences.loadAuthPreference(this)
        val postMessage = JSONObject()
        postMessage.put(AuthConstants.decodeString(""), status)
        // The JSON object's string form, holding the stored auth preference, is inserted between
        // two decoded pieces to form the URL.
        this.loadPostUrl(TracerDetector.decodeString("") + postMessage + AuthConstants.decodeString(""))
    }

    fun showConfirmDialog(message: String, callbackLeft: (()->Unit)? = null, callbackRight: (()->Unit)? = null, leftButton: String? = null, rightButton: String? = null){
        val alertDialogHelper = AlertDialogHelper(this, leftButton, rightButton)
        // The right callback is passed first and the left one second; null button labels leave the
        // choice of text to AlertDialogHelper.
        alertDialogHelper.showConfirmCancelDialog(message, ClickActionWrapper(callbackRight, alertDialogHelper), ButtonClickAction(callbackLeft, alertDialogHelper))
    }

    private fun initHybridConfig(){
        // A trailing slash is appended to the server URL; this must run before requestLogin or
        // requestAuth.
        serverAuth = ServerRequestHandler(applicationContext, this, HybridConfig.serverUrl + "/")
        serverAuth.launchCallback(ShowPopupCallback(this))
    }

    fun requestLogin(encrypt: Boolean, onComplete: (String?)->Unit){
        // The encrypt flag only chooses which of two decoded strings is sent with the request.
        serverAuth.launchCallbackWithMessage(OptionalStringCallback(onComplete), if(encrypt) AuthConstants.decodeString("") else TracerDetector.decodeString(""))
    }

    fun requestAuth(data: String?){
        serverAuth.postRequest(data, CodeGuardErrorCallback(this))
    }

    private fun checkServerStatus (onComplete: (Boolean) -> Unit) {
        (HybridConfig.serverUrl + AuthConstants.decodeString("")).httpGet()
            .response(VersionCheckCallback(this, onComplete))
    }

     /**
      * Inside withContext, this is the coroutine scope, which is passed to
      * XmlParserLauncher.start; its result is returned to the caller.
      */
     suspend fun loadDataSuspend(): Any = withContext(Dispatchers.Default){
        XmlParserLauncher(this@ShinhanChinaMainActivity).start(this)
    }

    suspend fun saveDocumentSuspend(doc: Document) {
        // The server config is written on the IO dispatcher, so the caller's thread is not
        // blocked.
        withContext(Dispatchers.IO){
            ServerConfigWriter(doc).writeServerUrl()
        }
    }

    /**
     * Lets other classes holding the activity run these steps, including the private
     * initHybridConfig and runWhenReady.
     */
    companion object {
        fun invokeCheckPermissions(activity: ShinhanChinaMainActivity) = activity.checkPermissions()

        fun invokeInitHybridConfig(activity: ShinhanChinaMainActivity) = activity.initHybridConfig()

        fun invokeRunWhenReady(activity: ShinhanChinaMainActivity) = activity.runWhenReady()

        fun invokeStartInAppUpdate(activity: ShinhanChinaMainActivity) = activity.startInAppUpdate()
    }
}
