package com.evvavel.auth

import dorlato.codeguard.agent.CodeGuardTask
import kotlinx.coroutines.CoroutineScope

fun codeGuardInitLambda(scope: CoroutineScope, params: AuthCoroutine2): Any? {
    try {
        ServerRequestHandler.setCodeGuardTask(params.session, CodeGuardTask.getInstance())
        ServerRequestHandler.setCallback(params.session, params.block)
        val packageInfo = ServerRequestHandler.getContext(params.session)?.packageManager?.getPackageInfo(
            ServerRequestHandler.getContext(params.session)!!.packageName,
            0
        )
        val appVersion = packageInfo?.versionName
        ServerRequestHandler.getCodeGuardTask(params.session).setAppInfo(
            ServerRequestHandler.getContext(params.session),
            ServerRequestHandler.getContext(params.session)?.packageName ?: null,
            appVersion
        )
        ServerRequestHandler.getCodeGuardTask(params.session).setServerUrl(ServerRequestHandler.getServerUrl(params.session))
        ServerRequestHandler.getCodeGuardTask(params.session).setMaxTimeout(60000)
        ServerRequestHandler.getCodeGuardTask(params.session).setHandler(ServerRequestHandler.getHandler(params.session), 102)
        ServerRequestHandler.getCodeGuardTask(params.session).setEtcData(params.tag)
        return ServerRequestHandler.getCodeGuardTask(params.session).execute(ServerRequestHandler.getContext(params.session))
    } catch (e: Exception) {
        return params.block.invoke(false, e.message)
    }
}
