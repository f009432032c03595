/*
 * Drives a grid-style secure PIN field for GridKeyboardFragment, keeping the fragment's
 * filled-digit count in step with input events. It also decides what happens once input is
 * complete. Completion either returns the encrypted input to fragment.resultCallback, POSTs it to
 * the server when a submit path and request value are configured, or switches the view to the
 * confirm field. Every direct result and every encryption failure ends by dismissing the fragment.
 * On the server path, the response goes to CertRequestResponseHandler.
 */
package com.evvavel.auth

import android.widget.TextView
import com.lorvatix.mobile.log.CodeException
import com.lorvatix.mobile.sipedit.grid.GridSipEditStateType
import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator
import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log
import org.json.JSONObject

/**
 * Delegator for the grid-layout SipEditText: tracks the entered count, the
 * confirm step and the optional server submission of the encrypted input.
 */
class GridSipDelegator(
    val fragment: GridKeyboardFragment,
    private val submitToServer: Boolean,
) : GridSipEditTextDelegator {

    override fun afterClickDown(gridEditText: GridSipEditText) {
        Log.d(fragment.className, AuthStrings.decode(""))
        gridEditText.showSecurityKeyBoard()
        (fragment.findCachedView(R.id.cyberkeyboard_text_confirm) as TextView).text = String.format(
            ServiceLocator.instance.getLocalizedString(AuthStrings.decode("")),
            GridKeyboardFragment.getConfig(fragment).getInputLength(),
        )
        (fragment.findCachedView(R.id.cyberkeyboard_text_confirm) as TextView).setVisibility(android.view.View.VISIBLE)
    }

    override fun onInputComplete(gridEditText: GridSipEditText) {
        Log.d(fragment.className, AuthErrors.decode(""))
        if (!submitToServer) {
            // Do not make a server call; return the encrypted PIN directly.
            try {
                fragment.resultCallback.invoke(true, gridEditText.getEncryptData(), gridEditText.length(), null, null)
            } catch (e: CodeException) {
                e.printStackTrace()
                // Failure code 1 carries the library's error code, and the entered length is still
                // passed along with it.
                fragment.resultCallback.invoke(false, null, gridEditText.length(), 1, e.code)
            }
            GridKeyboardFragment.dismissFragmentFor(fragment)
            return
        }
        // Submit mode needs both a submit path and a request value. If either is null, control
        // falls to the confirm-field branch instead, even though submitToServer is true.
        if (GridKeyboardFragment.getConfig(fragment).getSubmitPath() != null && GridKeyboardFragment.getConfig(fragment).getRequestValue() != null) {
            // Server-submit mode: show a spinner and POST the encrypted PIN.
            (fragment.activity as ShinhanChinaMainActivity)
                .showProgressDialog()
            // An encryption failure here must close the progress dialog opened just above before
            // reporting code 1 and dismissing the fragment. The dialog is not closed on the
            // success path in this method.
            val encryptData = try {
                gridEditText.getEncryptData()
            } catch (e: CodeException) {
                e.printStackTrace()
                (fragment.activity as ShinhanChinaMainActivity).dismissProgressDialog()
                fragment.resultCallback.invoke(false, null, gridEditText.length(), 1, e.code)
                GridKeyboardFragment.dismissFragmentFor(fragment)
                return
            }
            val encryptRandomNum: String? = encryptData.encryptRandomNum
            // The JSON combines the encrypted input, its random number, the configured request
            // value and the saved language. It is then prefixed, normalized by the fragment and
            // POSTed to HybridConfig.serverUrl plus the submit path, with a 40000 ms timeout.
            val jsonObject = JSONObject()
            jsonObject.put(AuthErrors.decode(""), encryptData.encryptInput)
            jsonObject.put(AuthStrings.decode(""), encryptRandomNum)
            jsonObject.put(AuthErrors.decode(""), GridKeyboardFragment.getConfig(fragment).getRequestValue())
            // The !! throws if the fragment has no context, for example once it is detached.
            jsonObject.put(
                AuthStrings.decode(""),
                ServiceLocator.instance.readSavedLanguage(fragment.context!!)
            )
            (HybridConfig.serverUrl + GridKeyboardFragment.getConfig(fragment).getSubmitPath())
                .httpPost()
                .header(AuthStrings.decode("") to AuthErrors.decode(""))
                .body(AuthStrings.decode("") + GridKeyboardFragment.normalizeInputFor(fragment, jsonObject.toString()))
                .timeout(40000)
                .response(
                    CertRequestResponseHandler(
                        this,
                    )
                )
        } else {
            // Confirm the PIN: hide the entry field and switch to the confirm field.
            (fragment.findCachedView(R.id.cyberkeyboard_grid_sip) as GridSipEditText).setVisibility(android.view.View.GONE)
            (fragment.findCachedView(R.id.cyberkeyboard_grid_sip_confirm) as GridSipEditText).setVisibility(android.view.View.VISIBLE)
            (fragment.findCachedView(R.id.cyberkeyboard_grid_sip_confirm) as GridSipEditText).showSecurityKeyBoard()
            (fragment.findCachedView(R.id.cyberkeyboard_text_confirm) as TextView).text = GridKeyboardFragment.getConfig(fragment).getConfirmText()
            (fragment.findCachedView(R.id.cyberkeyboard_text_confirm) as TextView).setVisibility(android.view.View.VISIBLE)
        }
    }

    override fun beforeKeyboardShow(gridEditText: GridSipEditText, height: Int) {
        Log.d(fragment.className, AuthErrors.decode(""))
        GridKeyboardFragment.applyBottomMarginFor(fragment, height)
    }

    override fun afterKeyboardHidden(gridEditText: GridSipEditText, height: Int) {
        Log.d(fragment.className, AuthStrings.decode(""))
    }

    override fun onTextSizeChange(state: GridSipEditStateType) {
        // INPUT counts up one digit, except at the last slot. With an input length of 6 (the
        // default when unset), counts 0 to 4 become 1 to 5. At a count of 5, the digit views are
        // rebuilt instead and the count stays unchanged.
        if (state == GridSipEditStateType.INPUT) {
            if (fragment.getFilledCount() == (GridKeyboardFragment.getConfig(fragment).getInputLength() ?: 6) - 1) {
                GridKeyboardFragment.rebuildDigitViewsFor(fragment)
                return
            }
            fragment.setFilledCount(fragment.getFilledCount() + 1)
            GridKeyboardFragment.updateDigitViewsFor(fragment, fragment.getFilledCount())
            return
        }
        // Any other state counts down one digit, never below zero, and redraws the digit views for
        // the new count.
        if (fragment.getFilledCount() != 0) {
            fragment.setFilledCount(fragment.getFilledCount() - 1)
            GridKeyboardFragment.updateDigitViewsFor(fragment, fragment.getFilledCount())
        }
    }
}
