package com.evvavel.auth

import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.selrilia.global.cn.bank.R

/**
 * Shows the grid security keyboard of the given fragment, if its field is present.
 */
class ShowGridKeyboardTask (
    val fragment: GridKeyboardFragment
) : Runnable {

    override fun run() {
        val sipEdit = fragment.findCachedViewById(R.id.cyberkeyboard_grid_sip) as GridSipEditText?
        sipEdit?.showSecurityKeyBoard()
    }
}
