/*
 * Hides the progress dialog, then removes the holder's fragment in one transaction; the activity
 * cast throws if the fragment is detached.
 */
package com.evvavel.auth

import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

class RemoveFragmentRunnable2(private val holder: SendVideoCoroutine) : Runnable {

    override fun run() {
        val fragment = holder.host.fragment
        (fragment.activity as ShinhanChinaMainActivity).dismissProgressDialog()
        fragment.activity?.supportFragmentManager?.beginTransaction()?.remove(fragment)?.commit()
    }
}
