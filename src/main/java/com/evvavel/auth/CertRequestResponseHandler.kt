/*
 * Acts as a Fuel response callback bound to one keypad fragment and a pair of entry and confirm
 * field ids. The secondary constructors pick the grid pair or the text pair. invoke closes the
 * progress dialog and then hands the raw reply to a ServerResponseHandler, which reports the
 * verdict back through onChecked.
 */
package com.evvavel.auth

import android.view.View
import android.widget.TextView
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.lorvatix.mobile.sipedit.SipEditText
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

/**
 * The reply of the keypad's validity check (validCheckURL) of a first entry: the server's answer is read
 * as ServerResponseHandler reads it; a valid entry moves the keypad to its confirm field, an invalid one
 * shows the server's message and takes the entry again.
 */
class CertRequestResponseHandler private constructor(
    private val host: GridKeyboardFragment,
    private val inputId: Int,
    private val confirmId: Int,
) : (Request, Response, Result<ByteArray, FuelError>) -> Unit {

    /**
     * The grid delegate supplies its fragment and the text delegate its host; each constructor
     * pairs them with matching entry and confirm field ids.
     */
    constructor(delegate: GridSipDelegator) :
        this(delegate.fragment, R.id.cyberkeyboard_grid_sip, R.id.cyberkeyboard_grid_sip_confirm)

    constructor(delegate: SipDelegator) :
        this(delegate.host, R.id.cyberkeyboard_text_sip, R.id.cyberkeyboard_text_sip_confirm)

    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        val activity = host.activity as ShinhanChinaMainActivity
        // The progress dialog closes first, whatever the result turns out to be.
        activity.dismissProgressDialog()
        // The ServerRequestHandler is built here only so that ServerResponseHandler can read the
        // reply; its third argument is null.
        ServerResponseHandler(ServerRequestHandler(activity.applicationContext, activity, null), ::onChecked)
            .invoke(request, response, result)
    }

    /**
     * When valid, it hides the first field and moves the keypad to the confirm field, with the
     * confirm prompt from the keypad config. When invalid, it clears the entry and shows the
     * server's message before reopening the keypad on the same field.
     */
    fun onChecked(valid: Boolean, message: String?) {
        val input = host.requireView().findViewById<SipEditText>(inputId)
        val confirm = host.requireView().findViewById<SipEditText>(confirmId)
        val notice = host.requireView().findViewById<TextView>(R.id.cyberkeyboard_text_confirm)
        if (valid) {
            input.visibility = View.GONE
            confirm.visibility = View.VISIBLE
            confirm.showSecurityKeyBoard()
            notice.text = host.config.getConfirmText()
        } else {
            input.clear()
            notice.text = message
            input.showSecurityKeyBoard()
        }
        // The notice is shown in both branches, so the user always sees either the confirm prompt
        // or the error message.
        notice.visibility = View.VISIBLE
    }
}
