/*
 * Fuel response handler for a store version check. A network failure reports false and shows an
 * alert. On success it compares the store version from the JSON body with the installed
 * versionName, part by part. An outdated app gets an update dialog, and an up-to-date app reports
 * true.
 */
package com.evvavel.auth

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import org.json.JSONObject

class VersionCheckCallback(
    val activity: ShinhanChinaMainActivity,
    val callback: (Boolean) -> Unit
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        onVersionResponse(request, response, result)
    }

    fun onVersionResponse(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        when (result) {
            is Result.Failure -> {
                // The caller learns of the failure before the alert appears, and the alert's
                // action is bound to this instance.
                callback(false)
                activity.showAlert(
                    activity.getLocalizedString(R.string.network_error),
                    FinishLambda(this)
                )
            }
            is Result.Success -> {
                // Any parse failure, including a missing key, leaves the store version empty, so
                // every part later falls back to 0.
                val storeVersion: String = try {
                    val json = JSONObject(String(response.data))
                    json.getString(RootCheckerRoutine.decryptString(""))
                } catch (e: Exception) {
                    ""
                }
                val versionParts = storeVersion.split(RootCheckerRoutine.decryptString(""))

                val forceUpdate: String = try {
                    val jsonResp = String(response.data)
                    JSONObject(jsonResp).getString(ErrorStrings.decryptString(""))
                } catch (e: Exception) {
                    // When the flag cannot be read, a decoded default takes its place.
                    RootCheckerRoutine.decryptString("")
                }

                val localVersion = activity.applicationContext
                    ?.packageManager
                    ?.getPackageInfo(activity.applicationContext.packageName, 0)
                    ?.versionName
                    ?.split(RootCheckerRoutine.decryptString(""))

                // Throws if the package info or version name is unavailable.
                localVersion!!

                // Missing or non-numeric parts count as 0. For example, a store version with only
                // two parts gets a patch of 0.
                val major = versionParts.getOrNull(0)?.toIntOrNull() ?: 0
                val minor = versionParts.getOrNull(1)?.toIntOrNull() ?: 0
                val patch = versionParts.getOrNull(2)?.toIntOrNull() ?: 0
                val localMajor = localVersion.getOrNull(0)?.toIntOrNull() ?: 0
                val localMinor = localVersion.getOrNull(1)?.toIntOrNull() ?: 0
                val localPatch = localVersion.getOrNull(2)?.toIntOrNull() ?: 0

                // Compares major, then minor, then patch. Store (1,2,3) against local (1,3,0) is
                // up to date through the minor check. Store (1,2,5) against local (1,2,4) is not,
                // because its patch is higher. Equal versions count as up to date.
                val isUpToDate = major < localMajor ||
                        major <= localMajor && (minor < localMinor ||
                        minor <= localMinor && patch <= localPatch)

                if (!isUpToDate) {
                    val finishAction = OpenStoreAndFinishAction(this)
                    // The decline action is given the raw force-update flag.
                    val declineAction = ActionLambda(this, forceUpdate)
                    // Only a value equal to the decoded marker selects the essential-update
                    // message. Any other value gets the optional message.
                    val message = if (forceUpdate == ErrorStrings.decryptString(""))
                        activity.getLocalizedString(R.string.app_version_error_essential)
                    else
                        activity.getLocalizedString(R.string.app_version_error_optional)
                    val confirmText = activity.getLocalizedString(R.string.app_version_confirm)
                    val cancelText = activity.getLocalizedString(R.string.app_version_cancel)
                    activity.showConfirmDialog(message, finishAction, declineAction, confirmText, cancelText)
                } else {
                    // Only this path reports true. When the dialog is shown, this method does not
                    // invoke the callback.
                    callback(true)
                }
            }
        }
    }
}
