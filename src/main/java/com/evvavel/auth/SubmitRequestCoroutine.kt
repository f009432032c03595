/*
 * Suspends while syncConfig runs on the default dispatcher, receiving this instance with its
 * activity and JSON.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SubmitRequestCoroutine(
    val activity: ShinhanChinaMainActivity,
    val json: JSONObject?
) {
    suspend fun run() {
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        // A new scope is built only to borrow its context.
        withContext(coroutineScope.coroutineContext) {
            syncConfig(this@SubmitRequestCoroutine)
        }
    }
}
