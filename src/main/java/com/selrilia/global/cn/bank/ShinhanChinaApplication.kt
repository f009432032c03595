/*
 * Loads native libraries through SoLoader at application start and registers one lifecycle
 * callback that applies to every activity.
 */
package com.selrilia.global.cn.bank

import androidx.multidex.MultiDexApplication
import com.evvavel.auth.SecureWindowCallbacks
import com.facebook.soloader.SoLoader

open class ShinhanChinaApplication : MultiDexApplication(){

    override fun onCreate() {
        super.onCreate()
        SoLoader.init(this, false)
        registerActivityLifecycleCallbacks(SecureWindowCallbacks())
    }
}
