/*
 * Connects a hybrid web layer to a certificate SDK for certificate flows driven by QR codes.
 * execute handles each web action: it opens a QR scanner, posts a scanned or supplied code to an
 * endpoint built on baseUrl, or returns the device id. HTTP and SDK results arrive in separate
 * handler and callback objects. These hold this plugin and drive the next step through the
 * companion's static forwarders: server random, authentication, signing, certificate download,
 * password setting and the secure keypad dialogs. initSdk fills api, baseUrl and activity on the
 * first execute call, so every step depends on that call having run, and callbackContext is
 * replaced on each call and read when the scanner returns.
 */
package com.selrilia.global.cn.bank.plugin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import cn.com.lorvatix.sdk.hke.HKEApi
import cn.com.lorvatix.sdk.hke.HKEServiceType
import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi
import com.evvavel.auth.AlertDialogHelper
import com.evvavel.auth.ServiceLocator
import com.evvavel.auth.CertAuthCallback
import com.evvavel.auth.CertCallback
import com.evvavel.auth.SignMessageCallback
import com.evvavel.auth.CertResponseHandler
import com.evvavel.auth.CertResultCallback
import com.evvavel.auth.ConfigHolder
import com.evvavel.auth.CordovaSuccessCallback
import com.evvavel.auth.CyberKeyboardFragment
import com.evvavel.auth.ErrorCallbackClickListener
import com.evvavel.auth.ErrorDismissListener
import com.evvavel.auth.ErrorDismissListener2
import com.evvavel.auth.KeypadConfig
import com.evvavel.auth.QRCertResultCallback
import com.evvavel.auth.QRCertResultLambda
import com.evvavel.auth.QRCertRetryResultLambda
import com.evvavel.auth.QRCertSipResultLambda
import com.evvavel.auth.QrCertCallback2
import com.evvavel.auth.QrCertRequest
import com.evvavel.auth.QrCertResponseHandler
import com.evvavel.auth.QrCertResponseHandler3
import com.evvavel.auth.RegisterResponseHandler
import com.evvavel.auth.ToastRunnable
import com.evvavel.auth.TracerDetector
import com.github.kittinunf.fuel.httpPost
import com.google.gson.Gson
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.zxing.activity.CaptureActivity
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.plugin.SelvoLioPlugin
import java.nio.charset.Charset
import org.apache.cordova.CallbackContext
import org.json.JSONObject

/**
 * Must run inside a host whose activity is the app's main activity type, because initSdk casts to
 * it and the progress and dialog helpers use it.
 */
class QRCertPlugin : SelvoLioPlugin() {

    /**
     * Log tag for the SDK version line written in initSdk.
     */
    val tag = javaClass.simpleName
    /**
     * Holds the callback of the latest execute call. onActivityResult and the scan error path
     * reply through it, so a newer call made while the scanner is open takes over the scan's
     * reply.
     */
    var callbackContext: CallbackContext? = null
    /**
     * Set only in initSdk, so reading it before the first execute call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: ShinhanChinaMainActivity

    // Main CFCA HKE API instance
    var api: HKEWithPasswordApi? = null

    /**
     * Chosen in initSdk together with the SDK's service type, and put in front of every endpoint
     * path this class posts to.
     */
    lateinit var baseUrl: String

    /**
     * Returns true for every action, unknown ones included, so failures reach the web layer
     * through dialogs and handler objects rather than through a false result.
     */
    override fun execute(action: String?, args: String?, cb: CallbackContext?): Boolean {
        // The SDK and the shared fields are set up lazily on the first call, while api is still
        // null.
        if (api == null) initSdk()

        // Saved before dispatch because the scanner's result comes back later through
        // onActivityResult, not through this call.
        callbackContext = cb

        when (action) {
            // Only opens the scanner or asks for the permission; any reply is sent later from
            // onActivityResult.
            AlertDialogHelper.xorDecode("") -> startScanner()

            AlertDialogHelper.xorDecode("") -> {
                // Gson maps the JSON args onto QrCertRequest; a null args gives a null request,
                // and reading qrCode from it then throws.
                val request = Gson().fromJson(args, QrCertRequest::class.java)
                val body = JSONObject()
                body.put(AlertDialogHelper.xorDecode(""), request.qrCode)

                // The progress dialog stays up until a reply or dialog helper dismisses it. The
                // handler receives the response text along with this plugin, cb and the parsed
                // request.
                activity.showProgressDialog()
                (baseUrl + TracerDetector.decodeString("")).httpPost()
                    .body(body.toString().toByteArray(Charset.defaultCharset()))
                    .responseString(QrCertResponseHandler(this ,cb, request))
                return true
            }

            TracerDetector.decodeString("") -> {
                val request = Gson().fromJson(args, QrCertRequest::class.java)
                // split always yields at least one element, so qrData[0] exists even when the code
                // has no separator, and in that case it is the whole code. The !! throws when
                // qrCode is null.
                val qrData = request.qrCode?.split(TracerDetector.decodeString(""))!!
                val qrCodeValue = qrData[0]

                // Only a code whose first segment has the expected prefix is posted; any other
                // code gets a localized message and no request is sent.
                if (qrCodeValue.startsWith(AlertDialogHelper.xorDecode(""))) {
                    val body = JSONObject()
                    // The full qrCode goes into the body, separators included, not just the first
                    // segment checked above.
                    body.put(TracerDetector.decodeString(""), request.qrCode)

                    activity.showProgressDialog()
                    (baseUrl +AlertDialogHelper.xorDecode("")).httpPost()
                        .body(body.toString().toByteArray(Charset.defaultCharset()))
                        .responseString(QrCertResponseHandler3(this, cb, request))
                    return true
                } else {
                    showMessage(
                        ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString("")),
                        cb
                    )
                }
            }

            TracerDetector.decodeString("") -> {
                try {
                    // Replies with a JSON object holding one field, the device id read through
                    // ConfigHolder.
                    val jsonObject = JSONObject()
                    jsonObject.put(AlertDialogHelper.xorDecode(""),
                        ConfigHolder.getDeviceId(cordova.activity))
                    replySuccess(cb, jsonObject)
                    return true
                } catch (e: Exception) {
                    // e.message may be null. It is passed as the message for the listener, while
                    // the localized string becomes the dialog title.
                    showAlert(
                        cb,
                        e.message,
                        ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString(""))
                    )
                }
            }

            else -> showAlert(cb, AlertDialogHelper.xorDecode("")+action+TracerDetector.decodeString(""))
        }
        // The branches that post a request return early. Every other branch, including the alert
        // and message paths, ends here with the same true.
        return true
    }

    // Initialize CFCA HKE API
    private fun initSdk() {
        // The if-expression both initializes the SDK and yields baseUrl. A matching server URL
        // selects the PRODUCT service type with one base address; anything else selects TEST with
        // another.
        baseUrl = if(HybridConfig.serverUrl==TracerDetector.decodeString("")) {
            HKEWithPasswordApi.initialize(
                cordova?.activity,
                AlertDialogHelper.xorDecode(""),
                TracerDetector.decodeString(""),
                HKEServiceType.PRODUCT
            )
            AlertDialogHelper.xorDecode("")
        } else{
            HKEWithPasswordApi.initialize(
                cordova?.activity,
                TracerDetector.decodeString(""),
                AlertDialogHelper.xorDecode(""),
                HKEServiceType.TEST
            )
            TracerDetector.decodeString("")
        }

        // The instance is fetched only after initialize and serves every later api call.
        api = HKEWithPasswordApi.getInstance()
        // Throws if cordova or its activity is null, or if the activity is not the main activity
        // type.
        activity = cordova?.activity as ShinhanChinaMainActivity
        Log.d(tag, TracerDetector.decodeString("")+HKEApi.getVersion())
    }

    // Authenticate user
    private fun authenticate(
        realRequest: JSONObject, requestBody: JSONObject, request: QrCertRequest,
        serverRandomResponse: JSONObject, nonce: String, callbackContext : CallbackContext?
    ) {
        // The server random is read from requestBody, while type and user id come from
        // serverRandomResponse. getString throws JSONException if any of these fields is missing.
        val strServerRandom = requestBody.getString(AlertDialogHelper.xorDecode(""))
        val strType = serverRandomResponse.getString(TracerDetector.decodeString(""))
        val strUserId = serverRandomResponse.getString(AlertDialogHelper.xorDecode(""))

        // With api null this call does nothing and no reply reaches callbackContext. Otherwise
        // CertAuthCallback carries every value the next step needs.
        api?.authenticateWithServerSignature(strServerRandom,
            CertAuthCallback(this,
                strUserId,
                request,
                strType,
                callbackContext,
                realRequest,
                serverRandomResponse,
                nonce)
        )
    }

    /**
     * The public overload below forwards its parameters by position: sessionId becomes strUserID,
     * transactionId strServerRandom, certAlias strDeviceId, encryptInput strNonce,
     * encryptRandomNum strServerSignature and hashedSignature strType. Any null among them throws
     * at its !!. Only user id, server random, nonce and server signature go to the SDK; device id
     * and type are carried in SignMessageCallback.
     */
    private fun signMessage(
        request: QrCertRequest, strUserID: String, strServerRandom: String, strDeviceId: String, strNonce: String, strServerSignature: String, strType: String
    ) {
        api?.signMessageWithBusinessMessage(
            strUserID, strServerRandom, strNonce, strServerSignature,
            SignMessageCallback(this, strDeviceId, request, strUserID, strServerRandom, strType)
        )
    }

    // QrCertResultHandler and the keypad's result lambdas hand the signing step its values by these names
    @JvmName("signMessageFromKeypad")
    fun signMessage(certHandle: QrCertRequest?, sessionId: String?, transactionId: String?, certAlias: String?,
                    encryptInput: String?, encryptRandomNum: String?, hashedSignature: String?) =
        signMessage(certHandle!!, sessionId!!, transactionId!!, certAlias!!, encryptInput!!, encryptRandomNum!!, hashedSignature!!)

    /**
     * Either stops with a language-specific message or asks the SDK for a server random.
     * QRCertResultCallback takes that result forward together with the client credentials,
     * request, realRequest and nonce.
     */
    fun requestServerRandom(
        realRequest: JSONObject, request: QrCertRequest, nonce: String, callbackContext: CallbackContext?
    ) {
        // JSONObject.get throws when the key is absent; the stored value is compared with the
        // decoded string by equality.
        if (realRequest[AlertDialogHelper.xorDecode("")] == TracerDetector.decodeString("")) {
            // The language match ignores case, and a null langType matches neither test, so a
            // request without a language gets the last message.
            val message = if(AlertDialogHelper.xorDecode("").equals(request.langType, true)) TracerDetector.decodeString("")
            else if(AlertDialogHelper.xorDecode("").equals(request.langType, true)) TracerDetector.decodeString("")
            else AlertDialogHelper.xorDecode("")
            showMessage(message, callbackContext)
        } else {
            val deviceId = ConfigHolder.getDeviceId(cordova.activity)
            val applicationType = realRequest.getString(TracerDetector.decodeString(""))
            val serverUrl = realRequest.getString(AlertDialogHelper.xorDecode(""))
            val authClientId = realRequest.getString(TracerDetector.decodeString(""))
            val authClientSecret = realRequest.getString(AlertDialogHelper.xorDecode(""))
            realRequest.getString(TracerDetector.decodeString(""))
            val clientProductVersion = realRequest.getString(AlertDialogHelper.xorDecode(""))

            // The device id goes to the SDK but not to the callback, while clientProductVersion
            // goes only to the callback.
            api?.requestHKEServerRandom(
                applicationType, serverUrl, authClientId, authClientSecret, deviceId,
                QRCertResultCallback(this, serverUrl, authClientId, authClientSecret, clientProductVersion, request, realRequest, nonce, callbackContext)
            )
        }
    }

    /**
     * Posts realRequest as the body. requestBody and nonce are not sent; they are only handed to
     * QrCertCallback2 for the following step. Unlike the execute branches, this method shows no
     * progress dialog.
     */
    private fun postJson(
        realRequest: JSONObject, request: QrCertRequest, requestBody: JSONObject, nonce: String, callbackContext: CallbackContext?
    ) {
        (baseUrl + TracerDetector.decodeString(""))
            .httpPost()
            .body(realRequest.toString().toByteArray(Charset.defaultCharset()))
            .responseString(QrCertCallback2(this, callbackContext, realRequest, request, requestBody, nonce))
    }

    // Opens the password keypad for signing when the response status allows it, otherwise shows an error
    private fun handleSignResponse(
        response: JSONObject, title: String?, request: QrCertRequest, action: String, callbackContext: CallbackContext?
    ) {
        // An empty response object gets a generic localized message without any field being read.
        if (response.length() != 0) {
            // getString throws JSONException if the status field is missing. The first matching
            // status opens the keypad, the second shows its own message and any other status shows
            // a general one.
            when (response.getString(AlertDialogHelper.xorDecode(""))) {
                TracerDetector.decodeString("") -> {
                    val serverSignature = response.getString(TracerDetector.decodeString(""))
                    val businessMessage = response.getString(AlertDialogHelper.xorDecode(""))
                    showInputDialog(request, action, serverSignature, businessMessage, title)
                }
                AlertDialogHelper.xorDecode("") -> showMessage(
                    ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString("")),
                    callbackContext
                )
                else -> showMessage(
                    ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode("")),
                    callbackContext
                )
            }
        } else {
            showMessage(
                ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString("")),
                callbackContext
            )
        }
    }

    /**
     * The SDK downloads the certificate, and CertResultCallback receives serverRandomResponse and
     * request to carry on from there.
     */
    private fun downloadCertificate(request: QrCertRequest, requestBody: JSONObject, serverRandomResponse: JSONObject) {
        api?.downloadCertificate(
            CertResultCallback(this, serverRandomResponse, request)
        )
    }

    private fun sendRequest(requestBody: JSONObject, request: QrCertRequest, callbackContext: CallbackContext?) {
        if (requestBody.getString(TracerDetector.decodeString("")) == AlertDialogHelper.xorDecode("")) {
            val body = JSONObject()
            body.put(TracerDetector.decodeString(""), request.qrCode)

            (baseUrl + TracerDetector.decodeString(""))
                .httpPost()
                .body(body.toString().toByteArray(Charset.defaultCharset()))
                .responseString(CertResponseHandler(this, callbackContext, request))
        } else {
            val msg = ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
            cordova.activity.runOnUiThread(ToastRunnable(this, msg))
        }
    }


    /**
     * Dismisses any progress dialog first so the confirm dialog is not hidden behind it. This
     * method sends no reply itself; the listener gets cb, the text and the helper.
     */
    fun showMessage(t: String, cb: CallbackContext?) {
        activity.dismissProgressDialog()

        val alertDialogHelper = AlertDialogHelper(cordova.activity)
        alertDialogHelper.showConfirmDialog(t, ErrorDismissListener2(cb, t, alertDialogHelper))
    }

    /**
     * Works like showMessage, except the listener is CordovaSuccessCallback carrying the optional
     * data object.
     */
    private fun showMessageWithData(t: String, cb: CallbackContext?, data: JSONObject? = null) {
        activity.dismissProgressDialog()

        val alertDialogHelper = AlertDialogHelper(cordova.activity)
        alertDialogHelper.showConfirmDialog(t, CordovaSuccessCallback(data, cb, alertDialogHelper))
    }

    /**
     * The dialog shows the title, or a localized default when title is null. message is not shown;
     * it is handed to ErrorCallbackClickListener with the callback.
     */
    fun showAlert(callbackContext: CallbackContext?, message: String?, title: String? = null) {
        activity.dismissProgressDialog()

        val alertDialogHelper = AlertDialogHelper(cordova.activity)
        alertDialogHelper.showConfirmDialog(title ?: ServiceLocator.instance.getLocalizedString(
            AlertDialogHelper.xorDecode("")),
            ErrorCallbackClickListener(callbackContext, message, alertDialogHelper))
    }

    /**
     * Shows a fixed localized text and hands jsonObject and the callback to ErrorDismissListener.
     */
    private fun showResultDialog(callbackContext: CallbackContext?, jsonObject: JSONObject) {
        activity.dismissProgressDialog()

        val alertDialogHelper = AlertDialogHelper(cordova.activity)
        alertDialogHelper.showConfirmDialog(ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString("")),
            ErrorDismissListener(callbackContext, jsonObject, alertDialogHelper))
    }


    /**
     * Either launches CaptureActivity under scanRequestCode or requests the permission under
     * permissionRequestCode. The permission result comes back to onRequestPermissionResult, which
     * calls this method again.
     */
    private fun startScanner() {
        if(cordova.hasPermission(TracerDetector.decodeString(""))){
            val intent = Intent(cordova.activity, CaptureActivity::class.java)
            cordova.startActivityForResult(this, intent, scanRequestCode)
        } else{
            cordova.requestPermission(this, permissionRequestCode, TracerDetector.decodeString(""))
        }
    }


    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        if(requestCode==permissionRequestCode){
            // The !! throws if grantResults is null. An empty array counts as not denied, so
            // startScanner runs again, re-checks the permission and may ask once more.
            val denied = grantResults!!.any {
                it==PackageManager.PERMISSION_DENIED
            }
            // On denial nothing is sent to callbackContext, so the web side gets no reply for that
            // scan.
            if(!denied){
                startScanner()
            }
        }
    }

    /**
     * Result codes other than OK and CANCELED are ignored, and so is any other request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == scanRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing intent or extra gives a null scanResult, which handleScanResult then
                // rejects at its !!.
                val scanResult = intent?.extras?.getString(AlertDialogHelper.xorDecode(""))
                handleScanResult(scanResult)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callbackContext?.error(TracerDetector.decodeString(""))
            }
        }
    }

    private fun handleScanResult(scanResult: String?) {
        // The !! throws NullPointerException on a null scan result; only the first segment decides
        // the branch.
        val result = scanResult?.split(AlertDialogHelper.xorDecode(""))!!

        when (result[0]) {
            TracerDetector.decodeString("") -> {
                val qrCode = scanResult.split(AlertDialogHelper.xorDecode(""))[0]
                // locTag is element 1 of a split, so a matching scan result without that separator
                // throws IndexOutOfBoundsException.
                val locTag = scanResult.split(TracerDetector.decodeString(""))[1]

                // The request is built from the scan parts, and RegisterResponseHandler receives
                // it without any callback context.
                val request = QrCertRequest(qrCode, "", locTag)
                val body = JSONObject()
                body.put(AlertDialogHelper.xorDecode(""), qrCode)

                activity.showProgressDialog()
                (baseUrl + TracerDetector.decodeString("")).httpPost()
                    .body(body.toString().toByteArray(Charset.defaultCharset()))
                    .responseString(RegisterResponseHandler(this,request))
            }
            else -> {
                showMessage(
                    ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode("")),
                    callbackContext
                )
            }
        }
    }

    /**
     * Public because other handlers open it. The keypad result goes to QRCertSipResultLambda with
     * request, realRequest and options. Unlike showInputDialog, it passes signaturePassWord, true
     * instead of false, and a formatted message.
     */
    fun showCertDialog(request: QrCertRequest, realRequest: JSONObject,
                               signaturePassWord: String?, options: JSONObject) {

        ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
        val hint = ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString(""))
        // String.format fills the hint's placeholder. Extra arguments are ignored, and a hint with
        // more specifiers than arguments throws MissingFormatArgumentException.
        val hint2 = String.format(hint, AlertDialogHelper.xorDecode(""))
        val message = ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
        val message2 = String.format(message, TracerDetector.decodeString(""))

        val config = KeypadConfig(
            "",hint2,true, 0,
            1,
            0, 6,signaturePassWord,
            0,
            true, message2, 5, 8, 8, "")

        val resultCallback = QRCertSipResultLambda(this, request, realRequest, options)

        // The progress dialog is closed before the keypad appears.
        activity.dismissProgressDialog()
        val fragment = CyberKeyboardFragment(config, resultCallback, false)
        // The fragment is added, not replaced, into the dialog container with its class name as
        // tag, so each call stacks a new keypad. commit is asynchronous and throws
        // IllegalStateException if the activity state is already saved.
        cordova.activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
            .add(R.id.dialogfragment_container,
                fragment, fragment.javaClass.name)
            .show(fragment)
            .commit()
    }

    /**
     * Opens the first password keypad for a signing request, with the title passed from
     * handleSignResponse and no extra message. QRCertResultLambda keeps the server signature,
     * business message and action for the signing step.
     */
    private fun showInputDialog(request: QrCertRequest, action: String, serverSignature: String,
                                businessMessage: String, title: String?) {

        ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
        val hint = ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString(""))
        val hint2 = String.format(hint, AlertDialogHelper.xorDecode(""))

        val config = KeypadConfig(
            "",hint2,true, 0,
            1,
            0, 6,title, 0,
            false, "", 5, 8, 8, "")

        val resultCallback = QRCertResultLambda(this, request, serverSignature, businessMessage, action, title)

        activity.dismissProgressDialog()
        val fragment = CyberKeyboardFragment(config, resultCallback, false)
        cordova.activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)
            .add(R.id.dialogfragment_container,
                fragment, fragment.javaClass.name)
            .show(fragment)
            .commit()
    }

    /**
     * Reopens the keypad after a failed attempt and shows the remaining retry count. It does not
     * dismiss a progress dialog, passes true as the fragment's third argument and uses the fade-in
     * animation for both enter and exit.
     */
    private fun showSipDialog(request: QrCertRequest?, action: String?, serverSignature: String?,
                              businessMessage: String?, title: String?, remainingRetryCount: Int) {

        ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
        val hint = ServiceLocator.instance.getLocalizedString(TracerDetector.decodeString(""))
        val hint2 = String.format(hint, AlertDialogHelper.xorDecode(""))

        val message = ServiceLocator.instance.getLocalizedString(AlertDialogHelper.xorDecode(""))
        // The count becomes text for the message; for example, 2 becomes "2" in the formatted
        // string.
        val message2 = String.format(message, remainingRetryCount.toString())

        val config = KeypadConfig(
            "",hint2,true, 0,
            1,
            0, 6,title, 0,
            false, message2, 5, 8, 8, "")

        // QRCertRetryResultLambda receives the same signing values so the next attempt can repeat
        // the step.
        val resultCallback = QRCertRetryResultLambda(this, request, serverSignature, businessMessage, action, title)

        val fragment = CyberKeyboardFragment(config, resultCallback, true)
        cordova.activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_in_fragment)
            .add(R.id.dialogfragment_container,
                fragment, fragment.javaClass.name)
            .show(fragment)
            .commit()
    }

    /**
     * CertCallback wraps the Kotlin lambda so the SDK's result reaches it as a Boolean.
     */
    private fun setPassword(request: QrCertRequest, oldPassword: String?, newPassword: String?, certCallback: (Boolean)->Unit) {
        val callback = CertCallback(this, certCallback)
        api?.setPassword(oldPassword, newPassword, callback)
    }

    /**
     * Closes the progress dialog before sending jsonObject as the success result, so the spinner
     * does not outlive the answer.
     */
    private fun replySuccess(callbackContext: CallbackContext?, jsonObject: JSONObject) {
        activity.dismissProgressDialog()
        callbackContext?.success(jsonObject)
    }

    private fun replyString(callbackContext: CallbackContext?, response: String) {
        activity.dismissProgressDialog()
        callbackContext?.success(response)
    }

    /**
     * The two request codes must differ, because onActivityResult and onRequestPermissionResult
     * tell the scanner result from the permission result only by these values.
     */
    companion object {
        const val scanRequestCode: Int = 801
        const val permissionRequestCode: Int= 800
        /**
         * Evaluated once when the companion initializes, and exposed as static fields.
         */
        @JvmField val stringConstantA: String = TracerDetector.decodeString("")
        @JvmField val stringConstantB: String = AlertDialogHelper.xorDecode("")
        @JvmField val stringConstantC: String = TracerDetector.decodeString("")
        @JvmField val stringConstantD: String = AlertDialogHelper.xorDecode("")
        @JvmField val stringConstantE: String = TracerDetector.decodeString("")
        @JvmField val stringConstantF: String = AlertDialogHelper.xorDecode("")
        @JvmField val stringConstantG: String = TracerDetector.decodeString("")
        @JvmField val stringConstantH: String = AlertDialogHelper.xorDecode("")

        // the flow's helpers call the plugin's steps in these static forms
        @JvmStatic fun showAlert(plugin: QRCertPlugin, cb: CallbackContext?, message: String?, title: String? = null) =
            plugin.showAlert(cb, message, title)
        @JvmStatic fun showMessage(plugin: QRCertPlugin, message: String, cb: CallbackContext?) = plugin.showMessage(message, cb)
        @JvmStatic fun showMessageWithData(plugin: QRCertPlugin, message: String, cb: CallbackContext?, data: JSONObject? = null) =
            plugin.showMessageWithData(message, cb, data)
        @JvmStatic fun showResultDialog(plugin: QRCertPlugin, cb: CallbackContext?, json: JSONObject) = plugin.showResultDialog(cb, json)
        @JvmStatic fun replySuccess(plugin: QRCertPlugin, cb: CallbackContext?, json: JSONObject) = plugin.replySuccess(cb, json)
        @JvmStatic fun showSipDialog(plugin: QRCertPlugin, request: QrCertRequest?, action: String?, serverSignature: String?,
                                     businessMessage: String?, title: String?, remainingRetryCount: Int) =
            plugin.showSipDialog(request, action, serverSignature, businessMessage, title, remainingRetryCount)
        /**
         * Forwards to the public requestServerRandom, which either shows the language message or
         * starts the server-random request.
         */
        @JvmStatic fun requestServerRandom(plugin: QRCertPlugin, realRequest: JSONObject, request: QrCertRequest, nonce: String,
                                           cb: CallbackContext?) = plugin.requestServerRandom(realRequest, request, nonce, cb)
        @JvmStatic fun postJson(plugin: QRCertPlugin, realRequest: JSONObject, request: QrCertRequest, requestBody: JSONObject,
                                nonce: String, cb: CallbackContext?) = plugin.postJson(realRequest, request, requestBody, nonce, cb)
        @JvmStatic fun authenticate(plugin: QRCertPlugin, realRequest: JSONObject, requestBody: JSONObject, request: QrCertRequest,
                                    serverRandomResponse: JSONObject, nonce: String, cb: CallbackContext?) =
            plugin.authenticate(realRequest, requestBody, request, serverRandomResponse, nonce, cb)
        /**
         * processResponse is the static name for handleSignResponse, so handlers reach the keypad
         * step through it.
         */
        @JvmStatic fun processResponse(plugin: QRCertPlugin, response: JSONObject, title: String?, request: QrCertRequest,
                                       action: String, cb: CallbackContext?) =
            plugin.handleSignResponse(response, title, request, action, cb)
        @JvmStatic fun downloadCertificate(plugin: QRCertPlugin, request: QrCertRequest, requestBody: JSONObject,
                                           serverRandomResponse: JSONObject) =
            plugin.downloadCertificate(request, requestBody, serverRandomResponse)
        @JvmStatic fun setPassword(plugin: QRCertPlugin, request: QrCertRequest, oldPassword: String?, newPassword: String?,
                                   certCallback: (Boolean) -> Unit) = plugin.setPassword(request, oldPassword, newPassword, certCallback)
        /**
         * Routes to the overload with nullable parameters, so any null argument throws there
         * before the SDK is called.
         */
        @JvmStatic fun signMessage(plugin: QRCertPlugin, request: QrCertRequest?, sessionId: String?, transactionId: String?,
                                   certAlias: String?, encryptInput: String?, encryptRandomNum: String?, hashedSignature: String?) =
            plugin.signMessage(request, sessionId, transactionId, certAlias, encryptInput, encryptRandomNum, hashedSignature)
    }

}
