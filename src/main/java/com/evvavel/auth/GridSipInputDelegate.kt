/*
 * Only onInputComplete is written here; other keypad callbacks come from the GridSipDelegator
 * built with false. The fragment gives the first field through its view and keeps the mismatch
 * count in inputMode. It takes the answer, with the confirm entry's length, through resultCallback
 * before dismissFragment closes it.
 */
package com.evvavel.auth

import android.graphics.Color
import android.widget.TextView
import com.lorvatix.mobile.log.CodeException
import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator
import com.selrilia.global.cn.bank.R

/**
 * The grid keypad's confirm field (the grid form of SipInputDelegate): when the last cell is filled the
 * input is compared with the first entry; a match hands the encrypted input back, a mismatch is counted
 * and the confirm entry is asked again until maxAttempts, then the keypad fails with kind 2.
 * Keyboard placement and the digit placeholders are the first field's (GridSipDelegator).
 */
internal class GridSipInputDelegate(
    private val host: GridKeyboardFragment,
    private val maxAttempts: Int,
    private val labelFormat: String
) : GridSipEditTextDelegator by GridSipDelegator(host, false) {

    override fun onInputComplete(result: GridSipEditText) {
        // The first field is looked up from the fragment's view on each completion, so that view
        // must still exist.
        val gridInput = host.requireView().findViewById<GridSipEditText>(R.id.cyberkeyboard_grid_sip)
        if (gridInput.inputEqualsWith(result)) {
            try {
                host.resultCallback.invoke(true, result.encryptData, result.length(), null, null)
            } catch (e: CodeException) {
                e.printStackTrace()
                host.resultCallback.invoke(false, null, result.length(), 1, e.code)
            }
            host.dismissFragment()
            return
        }

        // The limit is checked before counting: with maxAttempts 3, mismatches show 1/3 and then
        // 2/3, and the third, at inputMode 2, fails with kind 2.
        if (host.inputMode >= maxAttempts - 1) {
            host.resultCallback.invoke(false, null, result.length(), 2, null)
            host.dismissFragment()
            return
        }

        host.inputMode++
        result.clear()
        val confirmTextView = host.requireView().findViewById<TextView>(R.id.cyberkeyboard_text_confirm)
        confirmTextView.setTextColor(Color.parseColor(AlertDialogHelper.decode("")))
        // When labelFormat contains the decoded marker, ignoring case, it is used as a format
        // string; otherwise the count is appended after a decoded separator and closed with a
        // parenthesis.
        if (labelFormat.contains(StringDecoder.decode(""), true)) {
            confirmTextView.text = String.format(labelFormat, "${host.inputMode}/${maxAttempts}")
        } else {
            confirmTextView.text = "$labelFormat${StringDecoder.decode("")}${host.inputMode}/$maxAttempts)"
        }
        result.showSecurityKeyBoard()
    }
}
