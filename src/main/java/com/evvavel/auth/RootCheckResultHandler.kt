/*
 * Receives a root check outcome. Success moves the main activity on to its in-app update step,
 * while failure hands the activity and the RootCheckInfo to the routine's processFail.
 */
package com.evvavel.auth

import com.ahnlab.enginesdk.rc.RootCheckInfo
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class RootCheckResultHandler(
    private val activity: ShinhanChinaMainActivity,
    private val routine: RootCheckerRoutine
) : Function3<Boolean, Int?, RootCheckInfo?, Unit> {

    override fun invoke(p1: Boolean, p2: Int?, p3: RootCheckInfo?) {
        onRootCheckResult(p1, p2, p3)
    }

    private fun onRootCheckResult(
        result: Boolean,
        flag: Int?,
        info: RootCheckInfo?
    ) {
        if (result) {
            ShinhanChinaMainActivity.invokeStartInAppUpdate(activity)
        } else {
            // info may be null; it is passed on exactly as received.
            routine.processFail(activity, info)
        }
    }
}
