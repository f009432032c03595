package com.evvavel.auth

import dorlato.codeguard.agent.AgentManager

suspend fun BackgroundWorkCoroutine.initAgent() {
    val agentManager = AgentManager.getInstance()

    try {
        ServerRequestHandler.setCodeGuardTask(owner, block)
        val packageName = ServerRequestHandler.getContext(owner)?.packageName
        val packageInfo = ServerRequestHandler.getContext(owner)
            ?.packageManager
            ?.getPackageInfo(ServerRequestHandler.getContext(owner)!!.packageName, 0)

        agentManager.init(
            ServerRequestHandler.getContext(owner),
            packageName,
            packageInfo?.versionName,
            ServerRequestHandler.getServerUrl(owner),
            ServerRequestHandler.getHandler(owner),
            101,
            60000
        )
        agentManager.checkODex(ServerRequestHandler.getContext(owner), true)
    } catch (e: Exception) {
        block(false, e.message)
    }
}
