/*
 * Exposes PIN, fingerprint and pattern authentication to the Cordova web layer. execute maps an
 * action name to a branch that opens the auth dialog, reports the stored auth type, reports which
 * aliases exist, deletes all three aliases, or stores a pending URL on the main activity.
 * initialize must run first, because it sets available, which gates both dialog actions. The
 * stored type is kept in AuthPreferences as a SimpleAuthType ordinal; isAuthRegistered checks it
 * against the alias store and resets it to NONE when the alias is gone, and showAuthFragment uses
 * the result to pick the AuthFragment. Results reach the web side through the CallbackContext,
 * either at once or later from the dialog or fragment that receives it.
 */
package com.selrilia.global.cn.bank.plugin

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.evvavel.auth.AuthConstants
import com.evvavel.auth.AuthDialogFragment
import com.evvavel.auth.AuthFragment
import com.evvavel.auth.AuthPreferences
import com.evvavel.auth.AuthStrings
import com.evvavel.auth.GotoLoginFlag
import com.evvavel.auth.NamedValue
import com.evvavel.auth.PopBackStackTask
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import syvitec.selvolio.plugin.SelvoLioPlugin
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaWebView
import org.json.JSONException
import org.json.JSONObject

// 인증 업무처리 클래스
class SimpleAuthPlugin : SelvoLioPlugin() {

    companion object {
        @JvmField val decodedStringOne: String = RootCheckerRoutine.decryptString("")
        @JvmField val decodedStringTwo: String = AuthStrings.decryptString("")
        @JvmField val decodedStringThree: String = RootCheckerRoutine.decryptString("")
        @JvmField val decodedStringFour: String = AuthStrings.decryptString("")
        @JvmField val decodedStringFive: String = RootCheckerRoutine.decryptString("")
        @JvmField val decodedStringSix: String = AuthStrings.decryptString("")
        @JvmField val decodedStringSeven: String = RootCheckerRoutine.decryptString("")
        @JvmField val decodedStringEight: String = AuthStrings.decryptString("")
    }

    /**
     * Stays false until initialize runs, so both dialog actions answer with an error before then.
     */
    var available = false
    private val simpleName: String = javaClass.simpleName
    override fun initialize(cordova: CordovaInterface?, webView: CordovaWebView?) {
        super.initialize(cordova, webView)

        // The context!! below throws a NullPointerException if cordova or its activity is null, so
        // initialization fails instead of leaving available false.
        val context = cordova?.activity
        // 기기 생체인식 지원 여부 확인
        available = AuthPreferences.instance.isDeviceSupported(context!!)
    }

    /**
     * The JSONObject.put calls in the branches can raise JSONException, which is not caught here
     * and reaches the caller.
     */
    @Throws(JSONException::class)
    override fun execute(action: String?, args: String?, callbackContext: CallbackContext?): Boolean {
        // Each branch key is worked out by a decryptString call at the moment of matching, and
        // when runs only the first branch whose key equals action.
        when (action) {
            // 생체인식 등록 프래그먼트 실행
            RootCheckerRoutine.decryptString("") -> {
                if (available) {
                    // 인증 관리 프래그먼트 화면으로 이동, 등록 관련 정보를 보여줌
                    val dialog = AuthDialogFragment(manageMode = true)
                    dialog.show(
                        cordova.activity.supportFragmentManager,
                        AuthStrings.decryptString("")
                    )
                    // This dialog gets no callback, so success only means it was shown, not that
                    // the user finished anything in it.
                    callbackContext?.success()
                } else {
                    // Sent when initialize found the device unsupported.
                    callbackContext?.error(RootCheckerRoutine.decryptString(""))
                }
            }

            // 계정 등록을 위하여 타입 선택창 시작 - PIN, Fingerprint, Pattern
            RootCheckerRoutine.decryptString("") -> {
                if (available) {
                    var gotoLogin = false
                    try {
                        // If args is not valid JSON, the exception is swallowed below and
                        // gotoLogin stays false; a null gotoLogin field also counts as false.
                        val flag = Gson().fromJson(args, GotoLoginFlag::class.java)
                        gotoLogin = flag.gotoLogin ?: false
                    } catch (e: JsonSyntaxException) {
                        // ignored
                    }

                    val dialog: AuthDialogFragment
                    // With gotoLogin, the callback is completed here and the dialog gets none;
                    // otherwise the dialog owns the callback and must answer it later.
                    if (gotoLogin) {
                        // simpleauth callback 객체 전달 불필요
                        callbackContext?.success()
                        dialog = AuthDialogFragment(manageMode = false, startLogin = gotoLogin)
                    } else {
                        dialog = AuthDialogFragment(manageMode = false, startLogin = gotoLogin, callbackContext = callbackContext)
                    }
                    // 인증 화면으로 이동
                    dialog.show(
                        cordova.activity.supportFragmentManager,
                        AuthStrings.decryptString("")
                    )
                } else {
                    callbackContext?.error(RootCheckerRoutine.decryptString(""))
                }
            }

            // 현재 저장된 인증 타입 값을 반환한다
            AuthStrings.decryptString("") -> {
                // shared preference로부터 인증 타입 정보를 읽어온다
                val useType = AuthPreferences.instance.loadAuthPreference(cordova.activity)
                // The reply carries the raw ordinal, so the web side must read it in the same
                // SimpleAuthType order, e.g. a stored PIN.ordinal comes back as that integer.
                val outputJson = JSONObject()
                outputJson.put(RootCheckerRoutine.decryptString(""), useType)
                callbackContext?.success(outputJson)
            }

            AuthStrings.decryptString("") -> {
                // The callback is answered by the fragment, or with an error for NONE; on the
                // unregistered path it is not answered in this class.
                showAuthFragment(callbackContext)
            }

            // 생체인식 계정 삭제 - 로컬 스토리지 삭제
            AuthStrings.decryptString("") -> {
                // All three aliases are deleted whatever type is stored, so no leftover alias can
                // make isAuthRegistered report true later.
                SAAliasUtil.deleteAlias(SAAuthType.PIN)
                SAAliasUtil.deleteAlias(SAAuthType.FINGERPRINT)
                SAAliasUtil.deleteAlias(SAAuthType.PATTERN)
                // Writing NONE keeps the stored type in line with the now empty alias store.
                AuthPreferences.instance.saveAuthPreference(cordova.context, AuthConstants.SimpleAuthType.NONE.ordinal)
                callbackContext?.success()
            }

            // 해당 인증 수단 등록 정보 확인
            RootCheckerRoutine.decryptString("") -> {
                // Each type is checked on its own, so any mix of the three flags can be true,
                // including none.
                val pinRegistered = SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(AuthStrings.decryptString(""), SAAuthType.PIN))
                val fingerprintRegistered = SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.FINGERPRINT))
                val patternRegistered = SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(AuthStrings.decryptString(""), SAAuthType.PATTERN))
                val outputJson = JSONObject()
                outputJson.put(RootCheckerRoutine.decryptString(""), pinRegistered)
                outputJson.put(AuthStrings.decryptString(""), fingerprintRegistered)
                outputJson.put(RootCheckerRoutine.decryptString(""), patternRegistered)
                callbackContext?.success(outputJson)
            }

            // 전달받은 값을 메인 액티비티에 설정
            RootCheckerRoutine.decryptString("") -> {
                // The host activity must be the main activity class, since the cast throws
                // otherwise; a null value is stored as an empty string, so pendingUrl never
                // becomes null.
                val inputNamedValue = Gson().fromJson(args, NamedValue::class.java)
                (cordova.activity as ShinhanChinaMainActivity).pendingUrl = inputNamedValue.value ?: ""
                callbackContext?.success()
            }
            else -> return false
        }
        // Reached by every matched branch; true tells Cordova the action was handled, even when
        // the callback got an error, while an unknown action returns false above.
        return true
    }

    /**
     * 인증 등록/해지 화면 출력 처리
     */
    private fun showAuthFragment(callbackContext: CallbackContext?) {

        // isAuthRegistered may rewrite the stored type to NONE, so the type read below is the
        // checked value.
        if (isAuthRegistered()) {
            // runOnUiThread runs the task at once when already on the UI thread and posts it to
            // the main thread otherwise.
            cordova.activity.runOnUiThread(PopBackStackTask(this))
            // Safe calls mean a null fragment manager shows nothing, yet the type check below
            // still runs and may answer the callback.
            val fragmentTransaction = cordova?.activity?.supportFragmentManager?.beginTransaction()
            // The same fade pair serves both the enter and exit and the back-stack pop animations.
            fragmentTransaction?.setCustomAnimations(
                R.anim.fade_in_fragment,
                R.anim.fade_out_fragment,
                R.anim.fade_in_fragment,
                R.anim.fade_out_fragment
            )
            // 현재 상태를 shared preference 에서 읽어온다
            // 생체인증 속성 값을 가져온다.
            val useType = AuthPreferences.instance.loadAuthPreference(cordova.activity)

            /**
             * 생체인식 종류가 없음
             */
            if (useType == AuthConstants.SimpleAuthType.NONE.ordinal) {
                // No method is stored, so the caller gets an error and no fragment is shown.
                callbackContext?.error(RootCheckerRoutine.decryptString(""))
                return
            } else if (useType == AuthConstants.SimpleAuthType.PIN.ordinal) {
                // PIN 번호 입력 fragment로 이동
                val fragment2 = AuthFragment(
                    AuthConstants.SimpleAuthType.PIN,
                    AuthConstants.SimpleAuthAction.AUTHENTICATE,
                    callbackContext
                )
                // Kept on the back stack, so Back restores what the container held before this
                // replace.
                fragmentTransaction?.addToBackStack(AuthStrings.decryptString(""))
                fragmentTransaction?.replace(
                    R.id.simpleauthfragment_container,
                    fragment2,
                    RootCheckerRoutine.decryptString("")
                )?.commit()
                return

            } else if (useType == AuthConstants.SimpleAuthType.FINGERPRINT.ordinal) {
                // 지문 인증 fragment로 이동
                val fragment2 = AuthFragment(
                    AuthConstants.SimpleAuthType.FINGERPRINT,
                    AuthConstants.SimpleAuthAction.AUTHENTICATE,
                    callbackContext
                )
                // Same steps as the PIN branch; only the auth type given to AuthFragment differs.
                fragmentTransaction?.addToBackStack(AuthStrings.decryptString(""))
                fragmentTransaction?.replace(
                    R.id.simpleauthfragment_container,
                    fragment2,
                    RootCheckerRoutine.decryptString("")
                )?.commit()
                return

            } else if (useType == AuthConstants.SimpleAuthType.PATTERN.ordinal) {
                // 패턴 인증 fragment로 이동
                val fragment2 = AuthFragment(
                    AuthConstants.SimpleAuthType.PATTERN,
                    AuthConstants.SimpleAuthAction.AUTHENTICATE,
                    callbackContext
                )
                // Same steps again for the pattern type.
                fragmentTransaction?.addToBackStack(AuthStrings.decryptString(""))
                fragmentTransaction?.replace(
                    R.id.simpleauthfragment_container,
                    fragment2,
                    RootCheckerRoutine.decryptString("")
                )?.commit()
                return
            }

        } else {
            // 생체 인증 등록되지 않은 경우 생체인증 등록 처리
            (cordova.activity as ShinhanChinaMainActivity).openSimpleAuth()
        }
    }

    /**
     * 생체인식 등록 상태 확인 처리
     */
    private fun isAuthRegistered(): Boolean {
        // Only the alias for the stored type is checked; e.g. stored FINGERPRINT with its alias
        // deleted writes NONE and returns false, so showAuthFragment calls openSimpleAuth.
        val currentType = AuthPreferences.instance.loadAuthPreference(cordova.activity)
        if (currentType == AuthConstants.SimpleAuthType.PIN.ordinal) {
            val simpleAuthExist = SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.PIN))
            // 인증 수단 등록 유무 확인(삭제되었을 경우 표시)
            if (!simpleAuthExist) {
                // 인증수단등록해지 처리됨
                AuthPreferences.instance.saveAuthPreference(cordova.activity, AuthConstants.SimpleAuthType.NONE.ordinal)
                // Returning false after the reset sends the caller down the enrollment path.
                return false
            }
            return true

        } else if (currentType == AuthConstants.SimpleAuthType.FINGERPRINT.ordinal) {
            val simpleAuthExist = SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.FINGERPRINT))
            // 생체인식 등록 유무 확인(삭제되었을 경우 표시)
            if (!simpleAuthExist) {
                // 인증수단등록해지 처리됨
                AuthPreferences.instance.saveAuthPreference(cordova.activity, AuthConstants.SimpleAuthType.NONE.ordinal)
                return false
            }
            return true

        } else if (currentType == AuthConstants.SimpleAuthType.PATTERN.ordinal) {
            val simpleAuthExist = SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.PATTERN))
            // 생체인식 등록 유무 확인(삭제되었을 경우 표시)
            if (!simpleAuthExist) {
                // 인증수단등록해지 처리됨
                AuthPreferences.instance.saveAuthPreference(cordova.activity, AuthConstants.SimpleAuthType.NONE.ordinal)
                return false
            }
            return true

        }
        // NONE or any unrecognized ordinal returns false without writing anything.
        return false
    }
}
