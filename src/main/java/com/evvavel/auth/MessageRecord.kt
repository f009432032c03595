package com.evvavel.auth

import com.google.gson.annotations.SerializedName

data class MessageRecord(

    @SerializedName("message")
    private val message:String?,

    @SerializedName("recordTime")
    private val recordTime:Int?
) {
    fun getMessageText():String? {
        return message
    }
    fun getRecordTimeValue():Int? {
        return recordTime
    }
}
