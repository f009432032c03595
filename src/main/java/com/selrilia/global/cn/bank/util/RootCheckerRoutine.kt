/*
 * Runs a device root check through the SDK engine and reports the outcome to a callback supplied
 * by the caller. checkRooting first initializes the SDKManager through initSdk and falls back to
 * restoreSdk when that throws or no engine comes back; sdkManager is the state these methods
 * share. The engine's asynchronous onCheck result is turned into callback(success, ruleID, info).
 * processFail turns a failure into an alert whose button finishes the activity.
 */
package com.selrilia.global.cn.bank.util

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.ahnlab.enginesdk.OptionElement
import com.ahnlab.enginesdk.RootChecker
import com.ahnlab.enginesdk.SDKManager
import com.ahnlab.enginesdk.SDKVerify
import com.ahnlab.enginesdk.Updater
import com.ahnlab.enginesdk.exception.PatchRequiredException
import com.ahnlab.enginesdk.rc.RootCheckCallback
import com.ahnlab.enginesdk.rc.RootCheckElement
import com.ahnlab.enginesdk.rc.RootCheckInfo
import com.evvavel.auth.AlertDialogHelper
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class RootCheckerRoutine (val rootingSN:String) {

    /**
     * Used as the log tag for every Log.d call.
     */
    val className: String = javaClass.simpleName
    /**
     * Null until initSdk succeeds, and reset to null by restoreSdk when re-initialization throws,
     * so every later access goes through safe calls.
     */
    private var sdkManager: SDKManager? = null

    /**
     * The callback gets true with two nulls when no rule matched, false with a null ruleID on an
     * engine error, and false with the ruleID and info on detection. context must be non-null
     * because of the !! below, and it must be a ShinhanChinaMainActivity when detection occurs
     * because of the cast in onCheck.
     */
    fun checkRooting(context: Context?, callback: (Boolean, Int?, RootCheckInfo?) -> Unit) {
        try {   // SDK 초기화 ( 예외로 처리 )
            initSdk(context)
        }catch (e: SDKVerify.InvalidDataException){  // 잘못된 데이터
            Log.d(className,"${decryptString("")}${className}${decryptString("")}")
        }catch (e: SDKVerify.IntegrityException){   // sdk 위변조된 경우
            Log.d(className,"${decryptString("")}${className}${decryptString("")}")
        }catch (e: Throwable){  // init sdk 복원
            restoreSdk(context)
            Log.d(className,"${decryptString("")}${className}${decryptString("")}")
        }

        // Casting to RootChecker? lets a null manager or a null engine fall through to the restore
        // path instead of throwing.
        var engine = sdkManager?.getEngine(2) as RootChecker?   // 엔진 인스턴스
        if (engine == null) {   // Engine 이 null 이면 SDK 복구
            restoreSdk(context)
            // If the restore also fails, engine stays null, startCheck below is skipped and
            // callback is never invoked.
            engine = sdkManager?.getEngine(2) as RootChecker?
        }
        val rootCheckerElement =
            RootCheckElement.Builder(context!!)   // 루팅 체크 요소 생성
                .setCheckScope(56)
                .setOptions(65545)
                .build()

        engine?.startCheck(rootCheckerElement, object : RootCheckCallback {
            override fun onCheck(
                result: Int,    // 결과 코드
                rootcheckElement: RootCheckElement,
                rootCheckInfo: RootCheckInfo?
            ) {
                // Negative codes are engine errors. They are checked before ruleID, so an error is
                // never reported as a detection.
                if (result < 0) {   // 결과 코드가 음수인 경우
                    Log.d(className,"${className}${AlertDialogHelper.xorDecode("")}${result}")
                    callback(false, null, rootCheckInfo)   // 엔진 오류: 루팅 체크 실패 callback
                } else if (rootCheckInfo?.ruleID != 0) { // 탐지 or 양성 케이스 ( 루팅 된 것임 )
                    // Combines the localized detection text with the ruleID and description, then
                    // logs it and shows it as a toast.
                    val msg = "${(context as ShinhanChinaMainActivity).getLocalizedString(R.string.rooting_detected)}${AlertDialogHelper.xorDecode("")}${rootCheckInfo?.ruleID}${AlertDialogHelper.xorDecode("")}${rootCheckInfo?.description}"
                    Log.d(className,"${className}${AlertDialogHelper.xorDecode("")}${msg}")
                    Toast.makeText(context,msg,Toast.LENGTH_SHORT).show()
                    getVersions()   // SDK version
                    callback(false, rootCheckInfo?.ruleID, rootCheckInfo) // 루팅 체크 실패 callback
                } else { // 정상 케이스 ( 루팅 되지 않음 )
                    Log.d(className,"${className}${AlertDialogHelper.xorDecode("")}")
                    callback(true, null, null)  // 루팅 체크 성공 callback
                }
            }
            override fun onStop() {}
        })
    }

    fun processFail(activity: ShinhanChinaMainActivity, rootCheckInfo: RootCheckInfo?) {    // 루팅 체크 실패 시 처리
        // detectedType 16 selects the remote-control message; any other value, or null info,
        // selects the rooted message.
        val message = if (rootCheckInfo?.detectedType == 16) {
            activity.getLocalizedString(R.string.rooting_error_remote)  // 원격제어앱 감지 메세지
        } else {
            activity.getLocalizedString(R.string.rooting_error_rooted)  // 루팅 감지 메세지
        }
        // The activity finishes only when the alert button is pressed, not when the alert appears.
        activity.showAlert(message) {   // alert 버튼 누르면 실행 ( 앱 종료 )
            activity.finish()
        }
    }

    /**SDKManager 얻기 **/
    private fun initSdk(context: Context?) {
        //OptionElement 객체 생성
        var optionElement = OptionElement.Builder().apply {
            setUseMemCheck(false)   //메모리 검사 미사용
        }.build()
        // PatchRequiredException is logged and not rethrown, so getInstance still runs. Other
        // exceptions propagate to the caller.
        try{
            SDKManager.initialize(context!!,rootingSN ,optionElement)
        }catch (e: PatchRequiredException){
            Log.d(className,"${decryptString("")}${className}${decryptString("")}" )
        }
        sdkManager = SDKManager.getInstance()
    }

    /**SDKManager 복원 **/
    private fun restoreSdk(context: Context?) {
        // A negative result returns without re-initializing, which leaves sdkManager unchanged.
        val result = SDKManager.restoreAll(context!!)
        if (result < 0){
            Log.d(className,"${decryptString("")}${className}${decryptString("")}$result")
            return
        }
        Log.d(className,"${decryptString("")}${className}${decryptString("")}$result")
        try{
            initSdk(context)
        }catch (e: SDKVerify.InvalidDataException){
            Log.d(className,"${decryptString("")}${className}${decryptString("")}")
        }catch (e: SDKVerify.IntegrityException){
            Log.d(className,"${decryptString("")}${className}${decryptString("")}")
        }catch (e: Throwable){
            // Clearing the manager makes the following getEngine calls in checkRooting return
            // null.
            sdkManager = null
            // SDKManager 를 얻는데 실패하였습니다.
            return
        }
    }


    /**
     * Returns the map from versionAll, and the catch returns the same map if an engine cast
     * throws. With a null sdkManager, the !! in the catch throws a NullPointerException out of
     * this method.
     */
    fun getVersions():Map<String?,String?> { // SDK Version 얻기
        try {
            var rootChecker = sdkManager?.getEngine(2) as RootChecker
            var updater = sdkManager?.getEngine(3) as Updater
            var versionMap = sdkManager?.versionAll!!
            for (key in versionMap.keys) {
            }
            return versionMap
        }catch (e:Throwable) {
            return sdkManager?.versionAll!!
        }
    }

    companion object {
        /** 난독화된 문자열 복호화 **/
        @JvmStatic
        fun decryptString(encoded: Any): String {
            // Throws ClassCastException when encoded is not a String.
            val text = encoded as String
            val length = text.length
            val chars = CharArray(length)
            // Walks back from the last index two characters at a time, XORing the character at i
            // with 0x6f and the one before it with 3. For length 3, index 2 uses 0x6f, index 1
            // uses 3 and index 0 uses 0x6f; next then becomes -1 and the loop breaks.
            var i = length - 1
            while (i >= 0) {
                val current = text[i]
                val next = i - 1
                chars[i] = (current.toInt() xor 0x6f).toChar()
                if (next < 0) {
                    break
                }
                i = next - 1
                chars[next] = (text[next].toInt() xor 3).toChar()
            }
            return String(chars)
        }

        /**
         * decode, decodeString and IIiIiIiIii all pass their argument straight to decryptString.
         */
        @JvmStatic
        fun decode(encoded: Any): String = decryptString(encoded)

        @JvmStatic
        fun decodeString(encoded: Any): String = decryptString(encoded)

        @JvmStatic
        fun IIiIiIiIii(encoded: Any): String = decryptString(encoded)
    }

}
