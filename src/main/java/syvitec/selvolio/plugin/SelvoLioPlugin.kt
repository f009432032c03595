/*
 * Lets plugins reach the resources, views, URL posting and main webview of whichever activity
 * hosts them, InAppUpdate or SelvoLio, by delegating each call to that activity.
 */
package syvitec.selvolio.plugin

import android.view.View
import android.webkit.WebView
import syvitec.selvolio.activity.InAppUpdate
import syvitec.selvolio.activity.SelvoLio
import org.apache.cordova.CordovaPlugin

open class SelvoLioPlugin : CordovaPlugin() {
    val isInAppUpdateActivity: Boolean
        /**
         * Tests the simple name of the context's direct superclass, so only a direct subclass of
         * InAppUpdate reads true. An InAppUpdate instance itself, or a deeper subclass, reads
         * false.
         */
        @JvmName("getIsInAppUpdateActivity") get() = (cordova.context::class.java.superclass?.simpleName == "InAppUpdate")

    /**
     * Each helper casts cordova.activity to the host type picked by isInAppUpdateActivity; a host
     * of any other type fails the SelvoLio cast.
     */
    fun getResourceID(id: String, type: String): Int {
        return if (isInAppUpdateActivity) {
            (cordova.activity as InAppUpdate).getResourceID(id, type)
        } else {
            (cordova.activity as SelvoLio).getResourceID(id, type)
        }
    }

    protected fun getViewByIdName(id: String): View? {
        return if (isInAppUpdateActivity) {
            (cordova.activity as InAppUpdate).getViewByIdName(id)
        } else {
            (cordova.activity as SelvoLio).getViewByIdName(id)
        }
    }

    protected fun loadPostUrl(url: String) {
        if (isInAppUpdateActivity) {
            (cordova.activity as InAppUpdate).loadPostUrl(url)
        } else {
            (cordova.activity as SelvoLio).loadPostUrl(url)
        }
    }

    /**
     * Hands back the host's mainWebview field directly, so callers must handle null.
     */
    fun getWebview(): WebView? {
        return if (isInAppUpdateActivity) {
            (cordova.activity as InAppUpdate).mainWebview
        } else {
            (cordova.activity as SelvoLio).mainWebview
        }
    }
}
