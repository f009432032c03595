/*
 * Reacts only when the grid confirm field is full; placement, indicators and all other keypad
 * callbacks come from the delegated GridKeyboardDelegate built with false. Everything goes through
 * host: the first field comes from its view cache, the retry count lives in pinLength, and the
 * answer goes through onResult before BackKeyHost.dismiss closes the keypad.
 */
package com.evvavel.auth

import android.graphics.Color
import android.widget.TextView
import com.lorvatix.mobile.log.CodeException
import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator
import com.selrilia.global.cn.bank.R

/**
 * The QR-certificate keypad's grid confirm field (the grid form of ConfirmPinDelegator): a filled confirm
 * entry equal to the first one hands the encrypted input back; a different one is counted in the host's
 * pinLength and asked again until maxAttempts, then the keypad fails with kind 2.
 * Keyboard placement and the indicators are the first field's (GridKeyboardDelegate).
 */
class GridConfirmPinDelegator(
    private val host: BackKeyHost,
    private val maxAttempts: Int,
) : GridSipEditTextDelegator by GridKeyboardDelegate(host, false) {

    override fun onInputComplete(editText: GridSipEditText) {
        if ((host.findCachedView(R.id.qrcert_cyberkeyboard_grid_sip) as GridSipEditText).inputEqualsWith(editText)) {
            try {
                // Reading encryptData can throw CodeException, which becomes failure kind 1 with
                // its code; dismissal follows either way.
                host.onResult.invoke(true, editText.encryptData, null, null)
            } catch (e: CodeException) {
                e.printStackTrace()
                host.onResult.invoke(false, null, 1, e.code)
            }
            BackKeyHost.dismiss(host)
            return
        }
        // Starting from pinLength 0 with maxAttempts 3, mismatches raise it to 1 and then 2, and
        // the third mismatch fails with kind 2.
        if (host.pinLength < maxAttempts - 1) {
            host.pinLength++
            editText.clear()
            val confirmText = host.findCachedView(R.id.qrcert_cyberkeyboard_text_confirm) as TextView
            confirmText.setTextColor(Color.parseColor(ErrorStrings.decode("")))
            confirmText.text = String.format(
                ServiceLocator.instance.getLocalizedString(ErrorStrings.decode("")),
                "" + host.pinLength + "" + maxAttempts,
            )
            confirmText.visibility = android.view.View.VISIBLE
            // Clearing and reopening the keypad lets the user re-enter without leaving the screen.
            editText.showSecurityKeyBoard()
            return
        }
        host.onResult.invoke(false, null, 2, null)
        BackKeyHost.dismiss(host)
    }
}
