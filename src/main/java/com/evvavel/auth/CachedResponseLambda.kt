/*
 * Handles the reply to an HTTP request made by the main activity. A failed request, or a body that
 * does not parse as JSON, ends in activity.postJson() with no argument. A JSON body is logged with
 * its elapsed time, may record the cache key in private preferences, and is passed on as
 * postJson(rspJson). startTime must be the millisecond clock reading taken when the request
 * started.
 */
package com.evvavel.auth

import android.content.Context
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import syvitec.selvolio.utility.Log
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class CachedResponseLambda(val activity: ShinhanChinaMainActivity,
                           val startTime: Long,
                           val cacheKey: String?) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        if (result is Result.Failure) {
            activity.postJson()
        } else if (result is Result.Success) {
            try {
                val rspStr = String(response.data, Charsets.UTF_8)
                val rspJson = JSONObject(rspStr)
                // Elapsed time is now minus startTime; a request started at 1000 and answered at
                // 1350 logs 350.
                Log.d(activity.javaClass.simpleName, RootCheckerRoutine.decode("") + (System.currentTimeMillis() - startTime))
                if (cacheKey != null) {
                    // A null cacheKey skips the preference write; apply() saves the value
                    // asynchronously.
                    activity.getSharedPreferences(AuthErrors.decode(""), Context.MODE_PRIVATE)
                        .edit().putString(RootCheckerRoutine.decode(""), cacheKey).apply()
                }
                activity.postJson(rspJson)
                // Returning here keeps a successful reply from also reaching the no-argument
                // postJson below.
                return
            } catch (caught: JSONException) {
                caught.printStackTrace()
            }
            activity.postJson()
        }
    }
}
