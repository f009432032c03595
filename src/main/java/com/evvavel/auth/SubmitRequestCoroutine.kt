package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CoroutineScope.submitRequest(
    activity: ShinhanChinaMainActivity,
    requestData: JSONObject
) {
    val coroutineScope = CoroutineScope(Dispatchers.Default)
    withContext(coroutineScope.coroutineContext) {
        ConfigSyncCoroutine(this@submitRequest, activity, requestData)
    }
}
