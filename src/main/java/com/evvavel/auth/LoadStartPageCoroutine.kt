/*
 * Suspends until the activity's data load completes, then loads its start page.
 */
package com.evvavel.auth

suspend fun loadStartPageCoroutine(owner: MainActivityRefreshRunnable) {
    val activity = owner.activity
    activity.loadDataSuspend()
    activity.loadStartPage()
}
