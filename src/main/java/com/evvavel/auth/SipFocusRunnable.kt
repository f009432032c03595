/*
 * Runnable that looks up the fragment's cached grid SIP edit text and asks it for focus, doing
 * nothing if the view is not found.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.selrilia.global.cn.bank.R

class SipFocusRunnable(
    val fragment: CyberKeyboardFragment
) : Runnable {

    override fun run() {
        val gridSip = fragment.findCachedViewById(
            R.id.qrcert_cyberkeyboard_grid_sip
        ) as GridSipEditText?

        gridSip?.requestFocus()
    }
}
