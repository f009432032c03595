/*
 * Handles the reply to a Fuel request as a plain function value. On failure, the activity goes
 * straight to postJson. On success, the body is compared with a string cached in private shared
 * preferences: a different value goes to checkServerVersion, and a match leads to postJson. The
 * time elapsed since startTime is then logged.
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

/**
 * startTime is in milliseconds on the System.currentTimeMillis clock, because it is subtracted
 * from that clock below.
 */
class AuthResponseHandler2(
    private val activity: ShinhanChinaMainActivity,
    private val startTime: Long
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        onResponse(request, response, result)
    }

    fun onResponse(
        request: Request,
        response: Response,
        result: Result<ByteArray, FuelError>
    ) {
        // A failure skips both the version comparison and the timing log.
        if (result is Result.Failure) {
            activity.postJson()
            return
        }

        if (result is Result.Success) {
            val logTag = activity::class.java.simpleName
            val responseBody = String(response.data)
            Log.d(logTag, RootCheckerRoutine.decode("") + responseBody)

            val bytes = response.data
            val serverResponse = String(bytes)
            val prefs = activity.getSharedPreferences(AlertDialogHelper.decode(""), Context.MODE_PRIVATE)
            // A missing key yields the empty default, so a first run with a non-empty body takes
            // the checkServerVersion path. Both sides are trimmed, so a trailing newline does not
            // count as a change.
            val cachedVersion = prefs.getString(RootCheckerRoutine.decode(""), "")?.trim()
            val currentVersion = serverResponse.trim()

            if (cachedVersion != currentVersion) {
                activity.checkServerVersion(serverResponse)
            } else {
                activity.postJson()
            }

            // Example: a startTime of 1000 and a current time of 1350 log 350.
            val elapsed = System.currentTimeMillis() - startTime
            val logMsg = AlertDialogHelper.decode("") + elapsed
            val elapsedTag = activity::class.java.simpleName
            Log.d(elapsedTag, logMsg)
        }
    }
}
