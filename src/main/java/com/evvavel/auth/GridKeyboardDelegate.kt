/*
 * Receives keyboard callbacks from a GridSipEditText and drives CyberKeyboardFragment. As
 * characters are typed or deleted, host.keyboardType moves as the current position and the host's
 * indicator methods are refreshed. On completion, confirmStep picks one of two paths: switch to
 * the confirmation field, or deliver the encrypted input through onResult and dismiss.
 */
package com.evvavel.auth

import android.view.View
import android.widget.TextView
import com.lorvatix.mobile.sipedit.grid.GridSipEditStateType
import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator
import com.lorvatix.mobile.log.CodeException
import com.selrilia.global.cn.bank.R
import syvitec.selvolio.utility.Log

/**
 * GridSipEditTextDelegator callback implementation for CyberKeyboardFragment.
 *
 * The results of keyboard input are handled within the delegator's callback methods.
 * Each callback is logged to track the callback flow.
 */
class GridKeyboardDelegate(
    @JvmField val host: CyberKeyboardFragment,
    @JvmField val confirmStep: Boolean
) : GridSipEditTextDelegator {

    override fun beforeKeyboardShow(editText: GridSipEditText, keyboardHeight: Int) {
        Log.d(host.TAG, StringDecoder.decode(""))
        host.setBottomMarginStatic(keyboardHeight)
    }

    override fun afterKeyboardHidden(editText: GridSipEditText, keyboardHeight: Int) {
        Log.d(host.TAG, StringDecoder.decode(""))
    }

    override fun onTextSizeChange(type: GridSipEditStateType) {
        if (type == GridSipEditStateType.INPUT) {
            // The last index is maxLength - 1, with maxLength defaulting to 6 when null. With the
            // default, position 5 calls rebuildIndicators instead of advancing to 6.
            if (host.keyboardType == (host.config.maxLength ?: 6) - 1) {
                // Last position reached
                host.rebuildIndicators()
            } else {
                host.keyboardType++
                host.updateIndicators(host.keyboardType)
            }
        } else {
            // A deletion at position 0 leaves the counter unchanged, so it never goes negative.
            if (host.keyboardType != 0) {
                host.keyboardType--
                host.updateIndicators(host.keyboardType)
            }
        }
    }

    override fun afterClickDown(editText: GridSipEditText) {
        Log.d(host.TAG, StringDecoder.decode(""))
    }

    override fun onInputComplete(editText: GridSipEditText) {
        Log.d(host.TAG, StringDecoder.decode(""))
        // In the confirm step, the first field is hidden, the confirm field is shown and focused,
        // and pinLabel becomes the message. onResult is not called and the fragment stays open.
        if (confirmStep) {
            val fragmentView = host.requireView()
            fragmentView.findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip).visibility = View.GONE
            fragmentView.findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip_confirm).visibility = View.VISIBLE
            fragmentView.findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip_confirm).requestFocus()
            fragmentView.findViewById<TextView>(R.id.qrcert_cyberkeyboard_text_message).text = host.config.pinLabel
            return
        }

        try {
            val data = editText.encryptData
            host.onResult(true, data, null, null)
        } catch (e: CodeException) {
            e.printStackTrace()
            host.onResult(false, null, 1, e.code)
        }

        host.dismiss()
    }
}
