/*
 * Lets the video-sending coroutine reach a CameraFragment through a host interface;
 * backgroundWorkCoroutine runs SendVideoCoroutine's invokeSuspend for the given host.
 */
package com.evvavel.auth

import kotlinx.coroutines.CoroutineScope

/** What the recorded-video hand-back works for: the camera fragment whose video file it sends. */
interface BackgroundWorkHost {
    val fragment: CameraFragment
}

/** Sends the stopped recording of the host's fragment back off the main thread (SendVideoCoroutine). */
suspend fun backgroundWorkCoroutine(scope: CoroutineScope, host: BackgroundWorkHost) =
    SendVideoCoroutine(host).invokeSuspend()
