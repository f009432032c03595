/*
 * Cordova plugin that dispatches three web actions: asking the main activity to log in, confirming
 * and then exiting the app, and requesting one network-provider location fix. Location results are
 * not returned here. The callback is kept in locationCallback and exposed through
 * callbackContext(), while the listener is built with this plugin and the location manager.
 */
package com.selrilia.global.cn.bank.plugin

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.evvavel.auth.FinishMainActivityAction
import com.evvavel.auth.ShowMainActivityRunnable
import com.evvavel.auth.SingleLocationListener
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import syvitec.selvolio.plugin.SelvoLioPlugin
import org.apache.cordova.CallbackContext

// 앱 공통 업무처리 클래스: 로그인 토큰 요청, 앱 종료, 현재 위치
class SolChinaPlugin : SelvoLioPlugin() {

    // 위치 요청의 결과를 돌려줄 콜백
    private var locationCallback: CallbackContext? = null

    fun callbackContext(): CallbackContext? = locationCallback

    /**
     * Returns true for the three handled actions and false for any other, which Cordova treats as
     * an unknown action.
     */
    override fun execute(action: String?, args: String?, callbackContext: CallbackContext?): Boolean {
        when (action) {
            // 메인 액티비티에 로그인 요청, 결과를 웹에 돌려준다
            "requestLogin" -> {
                // callbackContext!! throws NullPointerException when Cordova passes no callback.
                cordova.activity.runOnUiThread(ShowMainActivityRunnable(this, callbackContext!!))
            }

            // 앱 종료 여부 확인 후 종료
            "exitApp" -> {
                val activity = cordova.activity as ShinhanChinaMainActivity
                activity.runOnUiThread {
                    activity.showConfirmDialog(activity.getLocalizedString(R.string.exit_or_not), FinishMainActivityAction(this))
                }
                // Success is sent at once, before the user answers the confirm dialog on the UI
                // thread.
                callbackContext?.success()
            }

            // 현재 위치를 한 번 받아 돌려준다
            "getCurrentLocation" -> {
                locationCallback = callbackContext
                val locMgr = cordova.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                try {
                    // Zero interval and zero distance ask for updates as soon as possible,
                    // delivered on the main looper. A missing location permission raises
                    // SecurityException and an unusable provider raises IllegalArgumentException;
                    // both go back through the callback.
                    locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f,
                        SingleLocationListener(this, locMgr), Looper.getMainLooper())
                } catch (e: SecurityException) {
                    callbackContext?.error(e.message)
                } catch (e: IllegalArgumentException) {
                    callbackContext?.error(e.message)
                }
            }

            else -> return false
        }
        return true
    }
}
