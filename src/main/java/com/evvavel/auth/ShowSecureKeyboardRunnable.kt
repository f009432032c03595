/*
 * Looks up the grid secure-input field among the host's cached views and shows its security
 * keyboard; a null lookup does nothing.
 */
package com.evvavel.auth

import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.selrilia.global.cn.bank.R

class ShowSecureKeyboardRunnable(
    private val host: PasswordKeyboardFragment
) : Runnable {
    override fun run() {
        val realEditText = host.findCachedViewById(R.id.cyberkeyboard_grid_sip) as GridSipEditText?
        realEditText?.showSecurityKeyBoard()
    }
}
