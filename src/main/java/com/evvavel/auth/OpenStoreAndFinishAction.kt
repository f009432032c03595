/*
 * A function object that opens an external target with an intent and then finishes the owner's
 * activity.
 */
package com.evvavel.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class OpenStoreAndFinishAction(val owner: VersionCheckCallback) : () -> Unit {

    override fun invoke() {
        openStoreAndFinish()
    }

    fun openStoreAndFinish() {
        // If no activity can handle the first intent, a second intent with another URI is tried,
        // and an ActivityNotFoundException from that second start is not caught.
        try {
            owner.activity.startActivity(
                Intent(
                    StringDecoder.decodeString(""),
                    Uri.parse(RootCheckerRoutine.decryptString(""))
                )
            )
        } catch (e: ActivityNotFoundException) {
            // Fallback target when no activity handles the first intent
            owner.activity.startActivity(
                Intent(
                    StringDecoder.decodeString(""),
                    Uri.parse(RootCheckerRoutine.decryptString(""))
                )
            )
        }
        // This is reached only when one of the two starts succeeds.
        owner.activity.finish()
    }
}
