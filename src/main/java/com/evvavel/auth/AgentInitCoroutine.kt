/*
 * Initializes the agent for the owner. The block first becomes the owner's callback, then init
 * receives the context, package name, version name, server URL and handler, and checkODex runs
 * after it.
 */
package com.evvavel.auth

import dorlato.codeguard.agent.AgentManager

suspend fun BackgroundWorkCoroutine.initAgent() {
    val agentManager = AgentManager.getInstance()

    try {
        owner.callback = block
        val packageName = owner.context?.packageName
        val packageInfo = owner.context
            ?.packageManager
            ?.getPackageInfo(owner.context!!.packageName, 0)

        agentManager.init(
            owner.context,
            packageName,
            packageInfo?.versionName,
            owner.serverUrl,
            owner.handler,
            101,
            60000
        )
        agentManager.checkODex(owner.context, true)
    } catch (e: Exception) {
        // Any exception during setup reaches the block as false plus the exception message.
        block(false, e.message)
    }
}
