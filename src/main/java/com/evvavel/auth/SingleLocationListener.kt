/*
 * Reports one location fix: on the first update it unregisters itself, then sends longitude and
 * latitude as JSON through the plugin's callback context.
 */
package com.evvavel.auth

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import com.selrilia.global.cn.bank.plugin.SolChinaPlugin
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

import org.json.JSONObject

class SingleLocationListener(val plugin: SolChinaPlugin, val locMgr: LocationManager) : LocationListener {
    override fun onLocationChanged(location: Location) {
        val long = location.longitude
        val lat = location.latitude
        // Unregistering here keeps the listener to a single reply.
        locMgr.removeUpdates(this)

        val jsonobj = JSONObject()
        jsonobj.put(RootCheckerRoutine.decryptString(""), long)
        jsonobj.put(RootCheckerRoutine.decryptString(""), lat)
        // If the callback context is null, the result is dropped.
        plugin.callbackContext()?.success(jsonobj)
    }

    /**
     * Provider and status changes are ignored.
     */
    override fun onProviderEnabled(provider: String) { }

    override fun onProviderDisabled(provider: String) { }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) { }
}
