/*
 * Configures the CodeGuardTask singleton on the session and runs it with the session context,
 * after storing params.block as the session callback. App info takes the package name and
 * versionName from PackageManager; the timeout is 60000 and the session handler is registered with
 * 102. The value returned by execute becomes the function's result. Any exception instead invokes
 * the block with false and the exception message.
 */
package com.evvavel.auth

import dorlato.codeguard.agent.CodeGuardTask
import kotlinx.coroutines.CoroutineScope

fun codeGuardInitLambda(scope: CoroutineScope, params: AuthCoroutine2): Any? {
    try {
        params.session.codeGuardTask = CodeGuardTask.getInstance()
        params.session.callback = params.block
        val packageInfo = params.session.context?.packageManager?.getPackageInfo(
            params.session.context!!.packageName,
            0
        )
        val appVersion = packageInfo?.versionName
        params.session.codeGuardTask.setAppInfo(
            params.session.context,
            params.session.context?.packageName ?: null,
            appVersion
        )
        params.session.codeGuardTask.setServerUrl(params.session.serverUrl)
        params.session.codeGuardTask.setMaxTimeout(60000)
        params.session.codeGuardTask.setHandler(params.session.handler, 102)
        params.session.codeGuardTask.setEtcData(params.tag)
        return params.session.codeGuardTask.execute(params.session.context)
    } catch (e: Exception) {
        return params.block.invoke(false, e.message)
    }
}
