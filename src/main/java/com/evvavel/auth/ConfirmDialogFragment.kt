/*
 * Shows a message dialog with either two buttons or one neutral button, built from the
 * sol_cn_alert_custom layout. onCreateView removes the title and makes the window background
 * transparent, so only the layout's own styling shows. onViewCreated then fills in the labels and
 * the message, and wires up clicks depending on which listeners were supplied. Labels that are not
 * given fall back to localized strings from the hosting activity. The dialog cannot be cancelled
 * by the back key or by touching outside, so closing it is left to the button handlers.
 */
package com.evvavel.auth

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.view.I18nButton

class ConfirmDialogFragment(
    private val message: String? = null,
    val confirmListener: ViewClickCallback? = null,
    val cancelListener: ViewClickCallback? = null,
    private val confirmText: String? = null,
    private val cancelText: String? = null
) : DialogFragment() {

    private val confirmClick = DialogClickListener(this)
    private val cancelClick = DismissCallbackClickListener(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the dialog's content is set, so this runs in
        // onCreateView rather than in onViewCreated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.sol_cn_alert_custom, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast runs only when a label is missing, and it throws ClassCastException if the host
        // is not ShinhanChinaMainActivity.
        val confirmLabel = confirmText ?: (context as ShinhanChinaMainActivity).getLocalizedString(R.string.action_confirm)
        val cancelLabel = cancelText ?: (context as ShinhanChinaMainActivity).getLocalizedString(R.string.action_cancel)

        requireView().findViewById<I18nButton>(R.id.popup_cancel)!!.setText(confirmLabel)
        requireView().findViewById<I18nButton>(R.id.popup_confirm)!!.setText(cancelLabel)
        requireView().findViewById<TextView>(R.id.popup_message)!!.setText(message)

        // With both listeners, each button gets its own handler. With only a confirm listener, the
        // pair is hidden and the neutral button uses confirmClick. With any other combination, no
        // click handlers are set here.
        if (confirmListener != null && cancelListener != null) {
            requireView().findViewById<I18nButton>(R.id.popup_confirm)!!.setOnClickListener(confirmClick)
            requireView().findViewById<I18nButton>(R.id.popup_cancel)!!.setOnClickListener(cancelClick)
        } else if (confirmListener != null && cancelListener == null) {
            requireView().findViewById<I18nButton>(R.id.popup_confirm)!!.visibility = View.GONE
            requireView().findViewById<I18nButton>(R.id.popup_cancel)!!.visibility = View.GONE
            requireView().findViewById<I18nButton>(R.id.popup_neutral)!!.visibility = View.VISIBLE
            requireView().findViewById<I18nButton>(R.id.popup_neutral)!!.setOnClickListener(confirmClick)
        }

        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
