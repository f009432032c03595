package syvitec.selvolio.plugin

import android.os.Bundle
import syvitec.selvolio.activity.InAppUpdate

/**
 * A host for the abstract InAppUpdate, set up as the app's main activity sets it up (the framework's
 * layout, the web view in its container); it records the three callbacks and, once permissions are
 * granted, starts the in-app update as the app does.
 */
class UpdateHost : InAppUpdate() {
    var configResult: Boolean? = null
    var updateResult: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getResourceID("selvolio_webview_main", "layout"))
        attachWebviewToContainer()
    }

    override fun onInitConfigFinished(result: Boolean) {
        configResult = result
    }

    override fun onPermissionGranted(result: Boolean) {
        if (result) startInAppUpdate()
    }

    override fun onInAppUpdateFinished(result: Boolean) {
        updateResult = result
    }

    fun startConfig() = initConfig()

    fun checkAndStart() = checkPermissions()
}
