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
                callback(false)
                activity.showAlert(
                    activity.getLocalizedString(R.string.network_error),
                    FinishLambda(this)
                )
            }
            is Result.Success -> {
                val json = JSONObject(String(response.data))
                val storeVersion = json.getString(RootCheckerRoutine.decryptString(""))
                val versionParts = storeVersion.split(RootCheckerRoutine.decryptString(""))

                val forceUpdate: String = try {
                    val jsonResp = String(response.data)
                    JSONObject(jsonResp).getString(ErrorStrings.decryptString(""))
                } catch (e: Exception) {
                    RootCheckerRoutine.decryptString("")
                }

                val localVersion = activity.applicationContext
                    ?.packageManager
                    ?.getPackageInfo(activity.applicationContext.packageName, 0)
                    ?.versionName
                    ?.split(RootCheckerRoutine.decryptString(""))

                localVersion!!

                val major = versionParts[0].toInt()
                val minor = versionParts[1].toInt()
                val patch = versionParts[2].toInt()
                val localMajor = localVersion[0].toInt()
                val localMinor = localVersion[1].toInt()
                val localPatch = localVersion[2].toInt()

                val isUpToDate = major < localMajor ||
                        major <= localMajor && (minor < localMinor ||
                        minor <= localMinor && patch <= localPatch)

                if (!isUpToDate) {
                    val finishAction = OpenStoreAndFinishAction(this)
                    val declineAction = ActionLambda(this, forceUpdate)
                    val message = if (forceUpdate == ErrorStrings.decryptString(""))
                        activity.getLocalizedString(R.string.app_version_error_essential)
                    else
                        activity.getLocalizedString(R.string.app_version_error_optional)
                    val confirmText = activity.getLocalizedString(R.string.app_version_confirm)
                    val cancelText = activity.getLocalizedString(R.string.app_version_cancel)
                    activity.showConfirmDialog(message, finishAction, declineAction, confirmText, cancelText)
                } else {
                    callback(true)
                }
            }
        }
    }
}
