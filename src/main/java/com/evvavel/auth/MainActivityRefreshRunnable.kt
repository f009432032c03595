/*
 * Refreshes the main activity: with autoSync on, it re-inits the hybrid config, then loads the
 * start page on the main dispatcher.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivityRefreshRunnable(@JvmField val activity: ShinhanChinaMainActivity) : Runnable {
    override fun run() {
        if (AppSettings.autoSync) {
            ShinhanChinaMainActivity.invokeInitHybridConfig(this.activity)
        }
        // The page load is dispatched, so it runs after the config step returns.
        CoroutineScope(Dispatchers.Main).launch {
            activity.loadStartPage()
        }
    }

}
