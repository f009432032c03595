/*
 * Central helper for device authentication built on the SimpleAuth library. It keeps one shared
 * SimpleAuth instance, configured by initSimpleAuth for PIN, fingerprint, pattern or none. Its
 * launcher methods start background coroutine classes that report back through a listener lambda.
 * handleJsonResponse turns server JSON replies into localized messages and deletes or clears
 * stored aliases along the way, while buildTagJson assembles request bodies carrying device and
 * app details. All state sits in public vars on this singleton and is shared by every caller,
 * including work running on Dispatchers.Default; the chosen auth type is persisted in
 * SharedPreferences.
 */
package com.evvavel.auth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthError
import com.evvavel.auth.AuthConstants.SimpleAuthType
import com.selrilia.deviceutil.DeviceUniqueInfo
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.android.util.SAAndroidUtil
import com.selrilia.security.simpleauth.simpleauth_connector.SimpleAuth
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException
import com.selrilia.security.simpleauth.tlv.SATagsEnum
import com.selrilia.security.simpleauth.util.SAHexUtil
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object AuthPreferences {
    /**
     * Returns the object itself, so AuthPreferences.instance and AuthPreferences name the same
     * singleton.
     */
    val instance: AuthPreferences get() = this
    /**
     * Simple class name, used as the log tag in buildErrorMessage.
     */
    val className = this.javaClass.simpleName
    /**
     * Stays null until initSimpleAuth runs, and each call replaces it; resolveResultMessage
     * reaches it only through a safe call, so with no instance the alias wipe is simply skipped.
     */
    var simpleAuth: SimpleAuth? = null
    var authMessage: String = RootCheckerRoutine.IIiIiIiIii("")
    var pinLabel: String = HiddenStrings.decode("")
    var fingerprintLabel: String = RootCheckerRoutine.IIiIiIiIii("")
    var patternLabel: String = HiddenStrings.decode("")
    var noneLabel: String = RootCheckerRoutine.IIiIiIiIii("")
    var sessionId: String = HiddenStrings.decode("")
    var titleText: String = RootCheckerRoutine.IIiIiIiIii("")
    var errorText: String = HiddenStrings.decode("")
    /**
     * handleJsonResponse takes the result path when a reply contains this key. Because it is a
     * var, reassigning it changes which replies match.
     */
    var resultMessageKey: String = RootCheckerRoutine.IIiIiIiIii("")
    /**
     * handleJsonResponse checks this key only when resultMessageKey is absent from the reply.
     */
    var errorReportKey: String = HiddenStrings.decode("")
    var extraMessage: String = RootCheckerRoutine.IIiIiIiIii("")

    fun isDeviceSupported(context: Activity): Boolean {
        // Builds a throwaway SimpleAuth only to ask about device support; it is not stored in
        // simpleAuth, so the shared instance is left untouched.
        val instance = SimpleAuth(context, HiddenStrings.decode(""))
        return instance.isSupportDevice()
    }

    fun initSimpleAuth(context: Activity, authType: SimpleAuthType?) {
        val rgAuthType: String
        // Maps the app's enum onto the library's type strings; a null authType, or any value other
        // than the three listed, falls to SAAuthType.NONE.
        when (authType) {
            SimpleAuthType.PIN -> {
                rgAuthType = SAAuthType.PIN
            }
            SimpleAuthType.FINGERPRINT -> {
                rgAuthType = SAAuthType.FINGERPRINT
            }
            SimpleAuthType.PATTERN -> {
                rgAuthType = SAAuthType.PATTERN
            }
            else -> {
                rgAuthType = SAAuthType.NONE
            }
        }
        // A fresh instance is created on every call, which discards any earlier one together with
        // whatever init state it held.
        simpleAuth = SimpleAuth(context, RootCheckerRoutine.IIiIiIiIii(""))
        if (simpleAuth != null) {
            simpleAuth!!.init(
                rgAuthType,
                HiddenStrings.decode(""),
                RootCheckerRoutine.IIiIiIiIii("")
            )
        }
    }

    @Throws(SAOperatorException::class)
    fun startAuthFlow(
        context: Context?,
        responseTag: String?,
        id: String,
        action: SimpleAuthAction,
        listener: (isFingerprintAuth: Boolean, responseMessage: String?, errorState: SimpleAuthError?, action: SimpleAuthAction) -> Unit,
        trnseq: String? = null,
        otpinfo: String? = null
    ) {
        try {
            // A new scope is made per call, and neither it nor the returned Job is kept, so the
            // caller cannot cancel the work. This method returns at once, and any call the
            // coroutine makes to listener happens on a Default-dispatcher thread, not the
            // caller's.
            CoroutineScope(Dispatchers.Default).launch(
                block = { BackgroundTaskCoroutine(
                    id,
                    context,
                    trnseq,
                    otpinfo,
                    listener,
                    action,
                    responseTag,
                ).execute() }
            )
        } catch (e: SAOperatorException) {
            throw e
        }
    }

    fun startJsonAuth(
        context: Context?,
        responseTag: String?,
        jsonData: String,
        obj: JSONObject,
        action: SimpleAuthAction,
        listener: (isFingerprintAuth: Boolean, responseMessage: String?, errorState: SimpleAuthError?, action: SimpleAuthAction) -> Unit,
        trnseq: String? = null,
        otpinfo: String? = null
    ) {
        // Same fire-and-forget launch as startAuthFlow, but it passes both the parsed JSONObject
        // and the raw jsonData string to AuthCoroutine.
        CoroutineScope(Dispatchers.Default).launch(
            block = { AuthCoroutine(
                obj,
                responseTag,
                jsonData,
                context,
                trnseq,
                otpinfo,
                listener,
                action,
            ).execute() }
        )
    }

    @Throws(SAOperatorException::class)
    fun startAuthTask(
        context: Context?,
        responseTag: String?,
        id: String,
        action: SimpleAuthAction,
        listener: (boolean: Boolean, responseMessage: String?, errorState: SimpleAuthError?, action: SimpleAuthAction) -> Unit,
        trnseq: String? = null,
        otpinfo: String? = null
    ) {
        // Same fire-and-forget launch; the coroutine's work starts through invokeSuspend rather
        // than execute or run.
        CoroutineScope(Dispatchers.Default).launch(
            block = { AuthRequestCoroutine(
                responseTag,
                id,
                context,
                trnseq,
                otpinfo,
                listener,
                action,
            ).invokeSuspend() }
        )
    }

    fun startAuthWithId(
        context: Context?,
        id: String,
        host: String,
        responseTag: String,
        action: SimpleAuthAction,
        listener: (boolean: Boolean, responseMessage: String?, errorState: SimpleAuthError?, action: SimpleAuthAction) -> Unit,
        trnseq: String? = null,
        otpinfo: String? = null
    ) {
        // Of the five launchers, only this one forwards host, passed last, to its coroutine.
        CoroutineScope(Dispatchers.Default).launch(
            block = { BackgroundRequestCoroutine(
                id,
                responseTag,
                context,
                trnseq,
                otpinfo,
                listener,
                action,
                host
            ).run() }
        )
    }

    @Throws(SAOperatorException::class, Exception::class)
    fun startAuthRequest(
        context: Context?,
        trnseq: String,
        action: SimpleAuthAction,
        listener: (isFingerprintAuth: Boolean, responseMessage: String?, errorState: SimpleAuthError?, action: SimpleAuthAction) -> Unit,
    ) {
        // Unlike the other launchers, this one takes a non-null trnseq and no responseTag, id or
        // otpinfo.
        CoroutineScope(Dispatchers.Default).launch(
            block = { AuthLaunchCoroutine(
                context,
                trnseq,
                listener,
                action,
            ).run() }
        )
    }

    @Throws(JSONException::class)
    fun handleJsonResponse(
        jsonObject: JSONObject,
        responseType: String,
        action: SimpleAuthAction,
        listener: (isFingerprintAuth: Boolean, responseMessage: String?, errorState: SimpleAuthError?, action: SimpleAuthAction) -> Unit
    ) {
        val result: String
        val errorReport: String
        // The result key wins when both keys are present, and if neither is present listener is
        // never called. Both paths report false and SimpleAuthError.ERROR.
        if (jsonObject.has(resultMessageKey)) {
            result = resolveResultMessage(jsonObject, responseType, action)
            listener(false, result, SimpleAuthError.ERROR, action)
        } else if (jsonObject.has(errorReportKey)) {
            errorReport = buildErrorMessage(jsonObject, responseType)
            listener(false, errorReport, SimpleAuthError.ERROR, action)
        }

        // Runs after the listener, whichever branch matched and even if none did, so an UNREGISTER
        // reply always drops the alias for responseType.
        if (action == SimpleAuthAction.UNREGISTER) {
            SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(RootCheckerRoutine.IIiIiIiIii(""), responseType))
        }
    }

    /**
     * Maps a library type string to the tag that buildTagJson writes into requests; any string
     * other than the three compared gets the final fallback.
     */
    fun authTypeToTag(authType: String): String {
        if (authType == SAAuthType.PIN) {
            return RootCheckerRoutine.IIiIiIiIii("")
        } else if (authType == SAAuthType.FINGERPRINT) {
            return HiddenStrings.decode("")
        } else if (authType == SAAuthType.PATTERN) {
            return RootCheckerRoutine.IIiIiIiIii("")
        }
        return HiddenStrings.decode("")
    }
    private fun buildErrorMessage(responseJson: JSONObject, authType: String): String {
        var resultMessage = StringBuilder()

        // The opt calls return null instead of throwing when a key is missing or holds another
        // type, so a reply lacking these parts yields an empty message.
        val errorReport = responseJson.optJSONArray(HiddenStrings.decode(""))
        val errorMessage = responseJson.optJSONObject(RootCheckerRoutine.IIiIiIiIii(""))

        // If an entry is not a JSON object, getJSONObject throws; the appends stop there, and the
        // text built so far is still returned.
        try {
            // Comparing with false skips both a null array and a missing index, since
            // JSONArray.isNull is true past the end; only the first two entries are read. Example:
            // entries with texts A and B plus a code E1 give AB, then the separator, then E1.
            if (errorReport?.isNull(0) == false) {
                resultMessage.append(errorReport.getJSONObject(0).optString(HiddenStrings.decode("")))
            }
            if (errorReport?.isNull(1) == false) {
                resultMessage.append(errorReport.getJSONObject(1).optString(RootCheckerRoutine.IIiIiIiIii("")))
            }
            val errorCode = errorMessage?.optString(HiddenStrings.decode("")).orEmpty()
            if (errorCode.isNotEmpty()) {
                resultMessage.append(HiddenStrings.decode("")).append(errorCode)
            }
        } catch (e: JSONException) {
            // Ignore JSON parsing errors
        }

        // Logs the assembled message at debug level under className.
        Log.d(className, "${RootCheckerRoutine.IIiIiIiIii("")}$resultMessage")

        // The label is looked up but not used in the returned message
        val authTag = if (authType == SAAuthType.PIN) {
            ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        } else if (authType == SAAuthType.FINGERPRINT) {
            ServiceLocator.instance.getLocalizedString(
                RootCheckerRoutine.IIiIiIiIii("")
            )
        } else if (authType == SAAuthType.PATTERN) {
            ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        } else {
            ServiceLocator.instance.getLocalizedString(
                RootCheckerRoutine.IIiIiIiIii("")
            )
        }

        return resultMessage.toString()
    }

    @Throws(JSONException::class)
    private fun resolveResultMessage(
        jsonInput: JSONObject,
        responseTag: String,
        action: SimpleAuthAction,
    ): String {
        // getJSONObject throws when the nested object is missing. This happens before the try, so
        // the JSONException reaches the caller, which declares it too. Missing inner strings
        // default to empty.
        var authType =
            jsonInput.getJSONObject(HiddenStrings.decode("")).optString(RootCheckerRoutine.IIiIiIiIii(""), "")
        // This text comes from the server and is returned unchanged when no branch below replaces
        // it, for example for a tag code that SATagsEnum does not know.
        var resultMessage =
            jsonInput.getJSONObject(HiddenStrings.decode("")).optString(RootCheckerRoutine.IIiIiIiIii(""), "")
        var authTag = ""
        // Localized name of the auth type, substituted into each format string below.
        authTag = if (responseTag == SAAuthType.PIN) {
            ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        } else if (responseTag == SAAuthType.FINGERPRINT) {
            ServiceLocator.instance.getLocalizedString(
                RootCheckerRoutine.IIiIiIiIii("")
            )
        } else if (responseTag == SAAuthType.PATTERN) {
            ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        } else {
            ServiceLocator.instance.getLocalizedString(
                RootCheckerRoutine.IIiIiIiIii("")
            )
        }

        try {
            // An empty authType makes this index throw, and the catch turns that into the generic
            // localized fallback message.
            val firstChar = authType[0]

            if (firstChar == 'B') {
                var sb = ServiceLocator.instance.getLocalizedString(
                    HiddenStrings.decode("")
                )
                val message = String.format(sb, authTag)

                resultMessage = message

                // For a B reply during REGISTER or CHANGE, the alias for responseTag is deleted as
                // well.
                if (action == SimpleAuthAction.REGISTER || action == SimpleAuthAction.CHANGE) {
                    SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(HiddenStrings.decode(""), responseTag))
                }
            } else if (firstChar == 'C') {
                var sb = ServiceLocator.instance.getLocalizedString(
                    RootCheckerRoutine.IIiIiIiIii("")
                )
                var message = String.format(sb, authTag)
                resultMessage = message
                // A C reply wipes every alias, but only if initSimpleAuth has already created
                // simpleAuth.
                simpleAuth?.clearAllAlias()
            } else {
                val jsonObject =
                    jsonInput.getJSONObject(RootCheckerRoutine.IIiIiIiIii("")).optString(HiddenStrings.decode(""), "")
                // With no tag value, the message comes from buildActionMessage, which also deletes
                // the alias for REGISTER or CHANGE.
                if (TextUtils.isEmpty(jsonObject)) {
                    return buildActionMessage(action, responseTag)
                }
                // Parses the tag as hexadecimal, so a value of 1a gives 26. Text that is not hex
                // throws NumberFormatException, which the catch below turns into the fallback
                // message.
                val tagCheck = jsonObject.toInt(16)
                // A code unknown to SATagsEnum gives null; like the empty else branch, that leaves
                // resultMessage as the server text.
                val tsCheck = SATagsEnum.get(tagCheck)

                if (tsCheck != null) {
                    when (tsCheck) {
                        SATagsEnum.TAG_INIT_AUTH ->{
                            var sb = ServiceLocator.instance.getLocalizedString(
                                HiddenStrings.decode("")
                            )
                            var message = String.format(sb, authTag)
                            resultMessage = message
                        }
                        SATagsEnum.TAG_AUTH -> {
                            var sb = ServiceLocator.instance.getLocalizedString(
                                HiddenStrings.decode("")
                            )
                            var message = String.format(sb, authTag)
                            resultMessage = message
                        }
                        SATagsEnum.TAG_INIT_REG ->{
                            var sb = ServiceLocator.instance.getLocalizedString(
                                HiddenStrings.decode("")
                            )
                            var message = String.format(sb, authTag)
                            resultMessage = message
                        }
                        SATagsEnum.TAG_REG -> {
                            var sb = ServiceLocator.instance.getLocalizedString(
                                HiddenStrings.decode("")
                            )
                            var message = String.format(sb, authTag)
                            resultMessage = message
                        }
                        SATagsEnum.TAG_UNREG -> {
                            var sb = ServiceLocator.instance.getLocalizedString(
                                HiddenStrings.decode("")
                            )
                            var message = String.format(sb, authTag)
                            resultMessage = message
                        }
                        else -> {

                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception in the try ends here, including an IllegalFormatException from a
            // malformed format string.
            resultMessage = ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        }


        return resultMessage
    }

    @Throws(JSONException::class)
    fun buildTagJson(
        context: Context?,
        tagCode: String,
        actionType: SATagsEnum,
        authMode: String,
        transactionSeq: String? = null,
        actionData: String? = null
    ): String {
        var jsonResponse = JSONObject()
        var fidoData = JSONObject()

        // Only TAG_AUTH requests get these two extra fields, ahead of the common ones.
        if (actionType == SATagsEnum.TAG_AUTH) {
            fidoData.put(RootCheckerRoutine.IIiIiIiIii(""), HiddenStrings.decode(""))
            fidoData.put(RootCheckerRoutine.IIiIiIiIii(""), HiddenStrings.decode(""))
        }

        val label = authTypeToTag(
            authMode
        )

        // The label comes from authTypeToTag, so an unrecognized authMode still gets the fallback
        // tag.
        fidoData.put(RootCheckerRoutine.IIiIiIiIii(""), label)
        fidoData.put(HiddenStrings.decode(""), SAHexUtil.tagToHex(actionType))
        fidoData.put(RootCheckerRoutine.IIiIiIiIii(""), tagCode)
        fidoData.put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))

        // Device model, app version and Android release are read fresh on every call.
        fidoData.put(HiddenStrings.decode(""), getDeviceModelName())
        fidoData.put(RootCheckerRoutine.IIiIiIiIii(""), getAppVersionName(context))
        fidoData.put(HiddenStrings.decode(""), Build.VERSION.RELEASE)
        // transactionSeq and actionData are added only together. If actionData is null, org.json's
        // put removes that key instead of storing a null.
        if (transactionSeq != null) {
            fidoData.put(RootCheckerRoutine.IIiIiIiIii(""), transactionSeq)
            fidoData.put(HiddenStrings.decode(""), actionData)
        }

        // The filled object is nested under one key, and buildRequestBody then adds its header
        // beside it.
        jsonResponse.put(RootCheckerRoutine.IIiIiIiIii(""), fidoData)
        return buildRequestBody(jsonResponse)
    }
    @Throws(JSONException::class)
    private fun buildRequestBody(inputJson: JSONObject): String {
        // A header object rebuilt on every call, with many of its fields set to empty strings.
        val subObj = JSONObject().apply {
            put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))
            put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))
            put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))
            put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))
            put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))
            put(HiddenStrings.decode(""), RootCheckerRoutine.IIiIiIiIii(""))
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), "")
            put(HiddenStrings.decode(""), "")
            put(RootCheckerRoutine.IIiIiIiIii(""), HiddenStrings.decode(""))
        }

        // This mutates the caller's JSONObject in place by adding the header under a second key.
        inputJson.put(RootCheckerRoutine.IIiIiIiIii(""), subObj)

        // The serialized JSON passes through normalizeJson and is given a prefix; the result is
        // what buildTagJson returns.
        return HiddenStrings.decode("") + normalizeJson(inputJson.toString())
    }

    private fun getDeviceModelName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // Both names are lowercased with the default locale only for the prefix test; the returned
        // text keeps the original case apart from capitalize.
        val lowerModel = model.lowercase(Locale.getDefault())
        val lowerManufacturer = manufacturer.lowercase(Locale.getDefault())

        // If the model already begins with the manufacturer, only the model is used, so the name
        // is not repeated: manufacturer acme and model acme X1 give Acme X1. Otherwise the two are
        // joined with a separator. An empty manufacturer always matches, since every string starts
        // with the empty string.
        return if (lowerModel.startsWith(lowerManufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + RootCheckerRoutine.IIiIiIiIii("") + model
        }
    }

    private fun capitalize(inputString: String?): String {
        if (inputString.isNullOrEmpty()) return ""
        // Only the first character can change, so abc becomes Abc; a string that starts with an
        // uppercase letter or a digit comes back as is.
        val firstChar = inputString[0]
        return if (Character.isUpperCase(firstChar)) {
            inputString
        } else {
            Character.toUpperCase(firstChar) + inputString.substring(1)
        }
    }

    fun getAppVersionName(context: Context?): String {
        return try {
            // A null context, an unknown package and a null versionName all end in the catch and
            // give an empty string; the explicit throw is what routes the null case there.
            val packageInfo = context?.let {
                it.packageManager.getPackageInfo(
                    it.packageName,
                    PackageManager.GET_META_DATA
                )
            }
            val versionName = packageInfo?.versionName ?: throw NullPointerException()
            versionName
        } catch (e: Exception) {
            ""
        }
    }

    fun getDeviceId(context: Context?): String {
        var result: String = ""

        // The library UUID is hashed by digestToHex. If hashing fails, the hash is an empty string
        // and is still passed on.
        val uuid = SAAndroidUtil.getUUID(context)
        var sha256 = digestToHex(uuid)

        var deviceUniqueInfo = DeviceUniqueInfo(false)

        try{
            // This val shadows the outer deviceUniqueInfo only inside the try, and the fallback
            // below uses the outer DeviceUniqueInfo instance. Any exception here returns an empty
            // string without trying the fallback.
            val deviceUniqueInfo = deviceUniqueInfo.getDeviceUniqueId(context, HiddenStrings.decode(""), sha256)
            result = deviceUniqueInfo.uniqueId
        } catch (e: java.lang.Exception){
            e.printStackTrace()
            return ""
        }

        try {
            // Falls back to the one-argument overload when the first lookup gave an empty id. If
            // that overload throws, the still-empty result is returned.
            if(TextUtils.isEmpty(result))  {
                result = deviceUniqueInfo.getDeviceUniqueId(context)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return result
        }

        return result
    }

    private fun digestToHex(text: String): String {
        try {
            // The algorithm name is resolved at runtime, and the text is hashed as UTF-8, the
            // default for toByteArray. An unavailable algorithm, or any other failure, returns an
            // empty string instead of throwing.
            val messageDigest = MessageDigest.getInstance(RootCheckerRoutine.IIiIiIiIii(""))
            messageDigest.update(text.toByteArray())
            val digest = messageDigest.digest()
            val hexString = StringBuffer()
            for (b in digest) {
                // The unsigned byte is offset by 256, so each byte yields two hex digits
                val toHexString = Integer.toHexString((b.toInt() and 0xff) + 256)
                // Example: byte -1 masks to 255, and adding 256 gives 511, hex 1ff, trimmed to ff;
                // byte 10 gives 266, hex 10a, trimmed to 0a. So the output has exactly two hex
                // characters per digest byte.
                hexString.append(toHexString.substring(1))
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            return ""
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return ""
        }
    }

    private fun normalizeJson(input: String?): String? {
        // A null input is returned as is. Otherwise two regex replacements run in order, the
        // second on the output of the first, and both patterns are compiled again on every call.
        if (input == null) return input
        var normalized = (RootCheckerRoutine.IIiIiIiIii("").toRegex()).replace(input, HiddenStrings.decode(""))
        normalized = (RootCheckerRoutine.IIiIiIiIii("").toRegex()).replace(normalized, HiddenStrings.decode(""))
        return normalized
    }

    /**
     * Returns one localized message formatted with the auth type's localized name, whatever the
     * action. Only REGISTER and CHANGE also delete the alias for label first.
     */
    fun buildActionMessage(action: SimpleAuthAction, label: String): String {
        var resultMessage = ""
        val authTag = if (label == SAAuthType.PIN) {
            ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        } else if (label == SAAuthType.FINGERPRINT) {
            ServiceLocator.instance.getLocalizedString(
                RootCheckerRoutine.IIiIiIiIii("")
            )
        } else if (label == SAAuthType.PATTERN) {
            ServiceLocator.instance.getLocalizedString(
                HiddenStrings.decode("")
            )
        } else {
            ServiceLocator.instance.getLocalizedString(
                RootCheckerRoutine.IIiIiIiIii("")
            )
        }

        if (action == SimpleAuthAction.REGISTER || action == SimpleAuthAction.CHANGE) {
            SAAliasUtil.deleteAlias(SAAliasUtil.getAlias(HiddenStrings.decode(""), label))
        }

        var sb = ServiceLocator.instance.getLocalizedString(
            RootCheckerRoutine.IIiIiIiIii("")
        )
        var message = String.format(sb, authTag)
        resultMessage = message

        return resultMessage
    }

    fun readWebCookies(): String {
        val cookieManager = CookieManager.getInstance()
        // Returns the cookie string that the WebView CookieManager holds for
        // HybridConfig.serverUrl.
        return cookieManager.getCookie(HybridConfig.serverUrl)
    }

    fun saveAuthPreference(context: Context?, authType: Int) {
        val authPrefs = context?.getSharedPreferences(
            HiddenStrings.decode(""),
            Context.MODE_PRIVATE
        )
        // With a null context nothing is saved and no error is raised; apply writes to disk
        // asynchronously.
        authPrefs?.edit()?.putInt(RootCheckerRoutine.IIiIiIiIii(""), authType)?.apply()
    }

    fun loadAuthPreference(context: Context?): Int {
        val authPrefs =
            context?.getSharedPreferences(HiddenStrings.decode(""), Context.MODE_PRIVATE)
        // Reads the file and key through the same decode calls as saveAuthPreference, defaulting
        // to SimpleAuthType.NONE.ordinal when nothing is stored. Unlike the save, a null context
        // throws NullPointerException at the non-null assertion.
        return authPrefs!!.getInt(RootCheckerRoutine.IIiIiIiIii(""), SimpleAuthType.NONE.ordinal)
    }
}
