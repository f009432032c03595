/*
 * Connects a secure edit text to its GridKeyboardFragment host: it makes room for the keyboard,
 * forwards length changes and acts on the confirm key. On confirm it first enforces the host's
 * minimum length. Without certMode it returns the encrypted input through resultCallback and
 * closes the host. With certMode and both request settings it checks the password rules and posts
 * the encrypted input to the server, with the reply going to CertRequestResponseHandler; with
 * certMode and no request settings it moves typing on to the confirm field.
 */
package com.evvavel.auth

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.lorvatix.mobile.log.CodeException
import com.lorvatix.mobile.sipedit.SipEditText
import com.lorvatix.mobile.sipedit.SipEditTextDelegator
import com.github.kittinunf.fuel.httpPost
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log

import java.util.Locale

import org.json.JSONObject

class SipDelegator(val host: GridKeyboardFragment, val certMode: Boolean) : SipEditTextDelegator {
    // Makes room for a keyboard of the given height
    override fun beforeKeyboardShow(v: SipEditText, height: Int) {
        // SipEditText calls this before its popup is shown, with the height the popup is about to
        // take.
        host.applyBottomMarginFor(height)

    }

    override fun afterKeyboardHidden(v: SipEditText?, height: Int) {
    }

    // Handles the keyboard's confirm key
    override fun afterClickDown(v: SipEditText?) {
        // SipEditText holds one mask dot per typed character, so the text length equals the number
        // of characters.
        val count = v!!.length()
        if (count < host.minLength) {
            val k1 = AlertDialogHelper.xorDecode("")
            Log.d(host.className, "$k1${host.minLength}")

            // The keyboard closed before this callback ran, so it can be opened again here and the
            // user can keep typing.
            v.showSecurityKeyBoard()

            val errorTextView = host.requireView().findViewById(R.id.cyberkeyboard_text_confirm) as TextView

            val k2 = AlertDialogHelper.xorDecode("")
            val format = ServiceLocator.instance.getLocalizedString(k2)
            val message = String.format(format, host.minLength.toString(), host.maxLength.toString())

            errorTextView.text = message
            errorTextView.also { it.visibility = View.VISIBLE }

            return
        }

        if (certMode) {
            // With both request settings present, the encrypted input is sent to the server
            if (host.config.requestPath() != null && host.config.requestParam() != null) {
                (host.activity as ShinhanChinaMainActivity).showProgressDialog()

                // If encryption throws, the progress dialog closes, resultCallback gets the
                // failure with the exception's code, and the host is dismissed without any
                // request.
                val encryptData = try {
                    v.encryptData
                } catch (cE: CodeException) {
                    cE.printStackTrace()
                    (host.activity as ShinhanChinaMainActivity).dismissProgressDialog()
                    host.resultCallback.invoke(false, null, v.length(), 1, cE.code)
                    host.dismissFragment()
                    return
                }
                val randomNum = encryptData.encryptRandomNum
                val encryptInputData = encryptData.encryptInput

                // The body holds the encrypted input, the encrypted random key, the configured
                // request parameter and the saved language; reading the language throws if the
                // fragment has no context.
                val requestJson = JSONObject()
                requestJson.put(AlertDialogHelper.xorDecode(""), encryptInputData)
                requestJson.put(AuthStrings.decode(""), randomNum)
                requestJson.put(AlertDialogHelper.xorDecode(""), host.config.requestParam())
                requestJson.put(AuthStrings.decode(""), ServiceLocator.instance.readSavedLanguage(
                    host.context ?: throw NullPointerException()
                ))

                // check cipherAttributes are correct
                when {
                    (v.cipherAttributes[0] != 1 && v.cipherAttributes[1] != 1)
                            || v.cipherAttributes[2] != 1
                            || v.cipherAttributes[3] != 1
                            || v.length() < 8
                            || v.length() > 12 -> {
                        // Reached when the input has no letter of either case, no digit, no other
                        // character, or a length outside 8 to 12. For example, abc12345 fails for
                        // lack of an other character, while Abc1234! passes. On failure nothing is
                        // sent and the message shows both inline and as a toast; otherwise the
                        // body is posted to the server URL plus request path with a 40-second
                        // timeout.
                        val errorTextView = host.requireView().findViewById(R.id.cyberkeyboard_text_confirm) as TextView
                        errorTextView.visibility = View.VISIBLE
                        val message = ServiceLocator.instance.getLocalizedString(AuthStrings.decode(""))
                        errorTextView.text = message
                        (host.activity as ShinhanChinaMainActivity).dismissProgressDialog()
                        Toast.makeText(host.activity, message, Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        "${HybridConfig.serverUrl}${host.config.requestPath()}".httpPost()
                            .header(AuthStrings.decode("") to AlertDialogHelper.xorDecode(""))
                            .body("${AuthStrings.decode("")}${host.normalizeInput(
                                 requestJson.toString())}")
                            .timeout(40000)
                            .response(CertRequestResponseHandler(this))
                    }
                }

            } else {
                // Without request settings, the first field is hidden and the confirm field is
                // shown with its own keyboard; the notice text comes from the host config.
                host.requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip).visibility = View.GONE
                host.requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm).visibility = View.VISIBLE
                host.requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm).showSecurityKeyBoard()

                val errorTextView = host.requireView().findViewById(R.id.cyberkeyboard_text_confirm) as TextView
                errorTextView.text = host.config.confirmNoticeText()
                errorTextView.also { it.visibility = View.VISIBLE }
            }

        } else {    // return the encrypted value to the caller

            // Both outcomes go to resultCallback: success carries the SipResult and the length,
            // and failure carries null data and the exception's code. The host is dismissed either
            // way.
            try {
                val encryptData = v.encryptData
                host.resultCallback.invoke(true, encryptData, v.length(), null, null)

            } catch (cE: CodeException) {
                cE.printStackTrace()

                host.resultCallback.invoke(false, null, v.length(), 1, cE.code)
            }

            host.dismissFragment()
            return
        }
    }

    // Reports the typed length to the host
    override fun onTextChangeListener(textLen: Int, lenWithoutSpace: Int) {
        // Both counts are logged, but only the count without spaces goes on to the host.
        val msg = "$textLen${AuthStrings.decode("")}$lenWithoutSpace"
        Log.d(host.className, "${AlertDialogHelper.xorDecode("")}$msg")
        host.onInputLengthChanged(lenWithoutSpace)
    }

    /**
     * Resolves a string resource in the language saved in the app's private preferences rather
     * than the device's. It does this through a temporary configuration context, so the host's own
     * resources keep their locale, and it throws if the fragment has no context.
     */
    fun getLocalizedText(id: Int): String {
        val localeCode = host.context!!.getSharedPreferences(
            AlertDialogHelper.xorDecode(""), Context.MODE_PRIVATE).getString(
            AuthStrings.decode(""), AlertDialogHelper.xorDecode(""))
        val configuration = host.resources.configuration
        val newConfig = Configuration(configuration)
        newConfig.setLocale(Locale(localeCode))
        val tempResources = host.context!!.createConfigurationContext(newConfig)
        return tempResources.getText(id).toString()
    }
}
