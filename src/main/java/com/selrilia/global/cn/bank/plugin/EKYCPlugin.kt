/*
 * Starts an identity-check camera fragment for three bridge actions once two runtime permissions
 * are held. execute reads an optional message and record time from the JSON arguments, then picks
 * the flags and result-callback class for the action. showEkycFragment saves its arguments in
 * fields before checking permissions. When a request is needed, onRequestPermissionResult replays
 * the same call from those fields or reports failure through the saved callback.
 */
package com.selrilia.global.cn.bank.plugin

import android.content.pm.PackageManager
import com.evvavel.auth.EkycCameraFragment
import com.evvavel.auth.JsonResultCallback
import com.evvavel.auth.MessageRecord
import com.evvavel.auth.PluginResultCallback
import com.evvavel.auth.PluginResultCallback2
import com.evvavel.auth.StringDecoder
import com.google.gson.Gson
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import syvitec.selvolio.plugin.SelvoLioPlugin
import org.apache.cordova.CallbackContext
import org.json.JSONObject

class EKYCPlugin : SelvoLioPlugin() {

    companion object {
        const val permissionRequestCode = 6500
        @JvmField
        val cameraAction = StringDecoder.decodeString("")
        @JvmField
        val galleryAction = RootCheckerRoutine.decryptString("")
        @JvmField
        val startAction = RootCheckerRoutine.decryptString("")
    }

    /**
     * These fields keep the last request so that a permission answer can rebuild it. recordTime
     * here is set only by execute, not by showEkycFragment.
     */
    private var resultMessage = ""
    private var recordTime = 5
    private var allowCamera: Boolean = false
    private var requireLiveness: Boolean = false
    private var allowGallery: Boolean = false
    private lateinit var resultCallback: Function3<Boolean, String?, Int?, Unit?>

    override fun execute(
        action: String?,
        rawArgs: String?,
        callbackContext: CallbackContext?
    ): Boolean {
        val result = JSONObject()
        // Null, blank, or one decoded value skips parsing. That gives an empty message here and a
        // null count below, which then becomes 5.
        val msg = if (rawArgs != null && rawArgs.isNotBlank() && rawArgs != RootCheckerRoutine.decryptString("")) {
            Gson().fromJson(rawArgs, MessageRecord::class.java).message ?: ""
        } else { "" }
        val cnt = if (rawArgs != null && rawArgs.isNotBlank() && rawArgs != StringDecoder.decodeString("")) {
            Gson().fromJson(rawArgs, MessageRecord::class.java).recordTime
        } else { null }

        resultMessage = msg
        recordTime = cnt ?: 5
        when (action) {
            cameraAction -> {
                // The camera and gallery actions pass the same flags and differ only in the
                // callback class wrapping the result object and callback context.
                showEkycFragment(false, false, true, PluginResultCallback2(result, callbackContext), msg, cnt ?: 5)
            }
            startAction -> {
                showEkycFragment(true, true, false, JsonResultCallback(result, callbackContext), msg, cnt ?: 5)
            }
            galleryAction -> {
                showEkycFragment(false, false, true, PluginResultCallback(result, callbackContext), msg, cnt ?: 5)
            }
            else -> {
                callbackContext?.error("${StringDecoder.decodeString("")}${action}${RootCheckerRoutine.decryptString("")}")
            }
        }
        return true
    }
    private fun showEkycFragment(
        takePicture: Boolean,
        liveness: Boolean,
        gallery: Boolean,
        callback: Function3<Boolean, String?, Int?, Unit?>,
        msg: String,
        recordTime: Int
    ) {
        allowCamera = takePicture
        requireLiveness = liveness
        allowGallery = gallery
        resultCallback = callback

        // Both permissions must be held. Otherwise both are requested under code 6500, and the
        // answer arrives in onRequestPermissionResult.
        if (cordova.hasPermission(StringDecoder.decodeString("")) && cordova.hasPermission(RootCheckerRoutine.decryptString(""))) {
            val frag = EkycCameraFragment(takePicture, liveness, gallery, callback, msg, recordTime)
            val activity = cordova.activity
            val transaction = activity.supportFragmentManager.beginTransaction()
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state.
            transaction.add(R.id.dialogfragment_container, frag, frag::class.java.name)
                .show(frag).commitAllowingStateLoss()
        } else {
            // Ask for permission
            cordova.requestPermissions(
                this,
                permissionRequestCode,
                arrayOf(RootCheckerRoutine.decryptString(""), StringDecoder.decodeString(""))
            )
        }
    }

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        when (requestCode) {
            permissionRequestCode -> {
                // An empty grantResults array contains no denial, so it counts as granted. The
                // replay then checks permissions again and asks anew if they are still missing.
                // Other request codes are ignored.
                if (!grantResults!!.any { it == PackageManager.PERMISSION_DENIED }) {
                    // All permissions granted
                    showEkycFragment(allowCamera, requireLiveness, allowGallery, resultCallback, resultMessage, recordTime)
                } else {
                    // denied: answer as the camera screen does when it is closed
                    resultCallback(false, null, 0)
                }
            }
        }
    }


}
