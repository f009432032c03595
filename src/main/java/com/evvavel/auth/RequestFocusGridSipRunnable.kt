/*
 * Gives focus to the fragment's GridSipEditText, and does nothing if its view or that field is
 * absent.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.selrilia.global.cn.bank.R

class RequestFocusGridSipRunnable(private val owner: CyberKeyboardFragment) : Runnable {

    override fun run() {
        owner.view?.findViewById<GridSipEditText?>(R.id.qrcert_cyberkeyboard_grid_sip)?.requestFocus()
    }
}
