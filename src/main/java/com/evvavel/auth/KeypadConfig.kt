/*
 * Holds keypad settings that Gson fills from the JSON keys named in the SerializedName
 * annotations, and adds extra accessor names that map onto a few of those fields. Every property
 * is nullable, so a key missing from the JSON leaves its value null, and callers must handle that.
 * toString joins all seventeen values into one line of text.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

/**
 * As a data class, its equals, hashCode and copy use all seventeen constructor properties, while
 * the aliases below are computed and hold no state of their own.
 */
data class KeypadConfig(
    @SerializedName("title") val title: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("lastcharacterShown") val lastcharacterShown: Boolean?,
    @SerializedName("keyboardType") val keyboardType: Int?,
    @SerializedName("encryptType") val encryptType: Int?,
    @SerializedName("disorderType") val disorderType: Int?,
    @SerializedName("gridNumber") val gridNumber: Int?,
    @SerializedName("serverRandom") val serverRandom: String?,
    @SerializedName("type") val type: Int?,
    @SerializedName("confirm") val confirm: Boolean?,
    @SerializedName("confirmMessage") val confirmMessage: String?,
    @SerializedName("maxTry") val maxTry: Int?,
    @SerializedName("maxLength") val maxLength: Int?,
    @SerializedName("minLength") val minLength: Int?,
    @SerializedName("againMsg") val againMsg: String?,
    @SerializedName("validCheckURL") val validCheckURL: String? = null,
    @SerializedName("validCheckType") val validCheckType: String? = null
) {
    // the keypad's callers read these settings by other names
    val pinLabel: String? get() = againMsg
    /**
     * These three and pinLabel all read againMsg, not confirmMessage, so a change to againMsg
     * reaches every one of them at once.
     */
    fun confirmPrompt() = againMsg
    fun confirmNoticeText() = againMsg
    fun getConfirmText() = againMsg
    /**
     * Both path accessors return validCheckURL, and both request-value accessors below return
     * validCheckType; each gives null when its key was absent.
     */
    fun getSubmitPath() = validCheckURL
    fun requestPath() = validCheckURL
    fun getRequestValue() = validCheckType
    fun requestParam() = validCheckType
    /**
     * Returns gridNumber, not maxLength or minLength, so a config with gridNumber 6 and maxLength
     * 8 reports 6.
     */
    fun getInputLength() = gridNumber

    /**
     * Appends each field in declaration order, from title to validCheckType, with decoded text
     * before, between and after the values, taken from the two decoders in turn; null fields print
     * as "null", and insert(0, ...) on the empty builder acts like append.
     */
    override fun toString(): String {
        // The text between the values is stored encoded and decoded at runtime.
        return StringBuilder()
            .insert(0, RootCheckerRoutine.decode(""))
            .append(title).append(StringDecoder.decode("")).append(message)
            .append(RootCheckerRoutine.decode(""))
            .append(lastcharacterShown).append(StringDecoder.decode("")).append(keyboardType)
            .append(RootCheckerRoutine.decode("")).append(encryptType)
            .append(StringDecoder.decode("")).append(disorderType)
            .append(RootCheckerRoutine.decode("")).append(gridNumber)
            .append(StringDecoder.decode("")).append(serverRandom)
            .append(RootCheckerRoutine.decode("")).append(type)
            .append(StringDecoder.decode("")).append(confirm)
            .append(RootCheckerRoutine.decode("")).append(confirmMessage)
            .append(StringDecoder.decode("")).append(maxTry)
            .append(RootCheckerRoutine.decode("")).append(maxLength)
            .append(StringDecoder.decode("")).append(minLength)
            .append(RootCheckerRoutine.decode("")).append(againMsg)
            .append(StringDecoder.decode("")).append(validCheckURL)
            .append(RootCheckerRoutine.decode("")).append(validCheckType)
            .append(StringDecoder.decode("")).toString()
    }
}
