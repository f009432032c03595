package com.evvavel.auth

object AuthStrings {
    val labelOne: String = TracerDetector.decodeString("")
    val labelTwo: String = AlertDialogHelper.xorDecode("")

    val labelThree: String = TracerDetector.decodeString("")

    val labelFour: String = AlertDialogHelper.xorDecode("")

    val labelFive: String = TracerDetector.decodeString("")
}
