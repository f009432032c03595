/*
 * A message and its record time, mapped by Gson; either field may be null.
 */
package com.evvavel.auth

import com.google.gson.annotations.SerializedName

data class MessageRecord(

    @SerializedName("message")
    val message:String?,

    @SerializedName("recordTime")
    val recordTime:Int?
) {
    fun getMessageText():String? {
        return message
    }
    fun getRecordTimeValue():Int? {
        return recordTime
    }
}
