/*
 * Builds a dialog with no title and a transparent window background that lists the PIN,
 * fingerprint, pattern and password sign-in methods, in one of two modes picked by the manageMode
 * argument. onCreateView styles the dialog and inflates one layout shared by both modes.
 * onViewCreated wires the close button, then calls setupManageView or setupSelectView; both run
 * after the view exists because they find every widget through requireView. For PIN, fingerprint
 * and pattern, whether a stored alias exists decides which buttons show and which click listener a
 * row or button gets. Every listener receives this fragment, and the manage-mode ones can also
 * receive a FragmentTransaction begun on the activity's fragment manager.
 */
package com.evvavel.auth

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentTransaction

import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.view.I18nButton
import com.selrilia.global.cn.bank.view.I18nTextView
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType

import org.apache.cordova.CallbackContext

/**
 * Every constructor parameter has a default, so the system can recreate the dialog with no
 * arguments; after that, only the two flags come back from the arguments, and callbackContext is
 * null.
 */
class AuthDialogFragment(
    manageMode: Boolean = false,
    startLogin: Boolean = false,
    val callbackContext: CallbackContext? = null
) : DialogFragment() {
    // kept in the arguments, which the system hands to the dialog it makes again
    init { arguments = Bundle().apply { putBoolean("manageMode", manageMode); putBoolean("startLogin", startLogin) } }
    /**
     * Read from the arguments on every access rather than from a field, so a recreated dialog sees
     * the values it was first built with; a missing key would read as false.
     */
    val manageMode: Boolean get() = requireArguments().getBoolean("manageMode")
    val startLogin: Boolean get() = requireArguments().getBoolean("startLogin")
    /**
     * Set in onCreateView and read by setupSelectView, which runs later from onViewCreated;
     * reading it before onCreateView throws.
     */
    lateinit var mainActivity: ShinhanChinaMainActivity
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        // The cast is unchecked, so it throws if the hosting activity is of any other type or is
        // absent; the dialog can only be shown from this activity class.
        mainActivity = getActivity() as ShinhanChinaMainActivity

        // With both cancel paths turned off, back presses and taps outside do not close the
        // dialog, so it leaves only through its own buttons and listeners.
        this@AuthDialogFragment.dialog?.setCancelable(false)
        this@AuthDialogFragment.dialog?.setCanceledOnTouchOutside(false)
        // Requested here, before the fragment's view becomes the dialog's content, because a
        // window feature can only be requested before any content is set.
        this@AuthDialogFragment.dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window background is made transparent, so only the inflated layout's own drawing
        // shows around its edges.
        this@AuthDialogFragment.dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.simpleauth_select_dialog, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The close button gets the same listener in both modes; the mode only changes how the
        // method rows are set up.
        val closeBtn = requireView().findViewById<ImageButton>(R.id.simpleauth_select_close_btn)
        closeBtn.setOnClickListener(SuccessCloseClickListener(this))

        if(manageMode) {
            setupManageView()
        } else {
            setupSelectView()
        }
    }

    /**
     * Manage mode hides the login button and, for each method, offers register and delete
     * controls. A method with no stored alias gets a greyed icon and label and only a register
     * button with the manage background. The fingerprint row is hidden when no sensor hardware is
     * found.
     */
    private fun setupManageView() {
        requireView().findViewById<I18nTextView>(R.id.simpleauth_select_title).text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
        requireView().findViewById<TextView>(R.id.simpleauth_select_message).text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))

        requireView().findViewById<I18nButton>(R.id.simpleauth_select_login_btn)?.visibility = View.GONE

        // Used here only for the hardware check, and also handed to both fingerprint listeners.
        val fingerPrintManager = FingerprintManagerCompat.from(context!!)


        // One transaction is begun and shared by every listener that takes it. It is null when the
        // fragment has no activity. It is not committed in this method.
        val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()
        // Custom animations apply only to operations added after this call, so they are set before
        // any listener can add one.
        transaction?.setCustomAnimations(
            R.anim.fade_in_fragment,  // enter
            R.anim.fade_out_fragment,  // exit
            R.anim.fade_in_fragment,   // popEnter
            R.anim.fade_out_fragment  // popExit
        )

        // With a stored PIN alias, the delete button is shown and wired, and the register button
        // is relabelled and given ReplaceFragmentClickListener. Without an alias, the register
        // button is given AddToBackStackClickListener instead.
        if (SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(TextDecoder.decode(""), SAAuthType.PIN))) {
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_delete).visibility = View.VISIBLE
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register).text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register).setOnClickListener(ReplaceFragmentClickListener(this, transaction))
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_delete).setOnClickListener(DialogLaunchClickListener(this))
        } else {
            requireView().findViewById<ImageView>(R.id.simpleauth_select_pin_image).setImageResource(R.drawable.simpleauth_login_icon_pin_id_disable)
            // The colour comes from the activity's resources; the not-null assertion throws if the
            // fragment has no activity.
            requireView().findViewById<I18nTextView>(R.id.simpleauth_select_pin_text).setTextColor(getActivity()?.getResources()?.getColor(R.color.simpleauth_select_disable)!!)
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_delete).visibility = View.GONE
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register).background = context?.resources?.getDrawable(R.drawable.simpleauth_manage_button_bg)
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register).setOnClickListener(AddToBackStackClickListener(this, transaction))
        }



        // The fingerprint row is shown only when sensor hardware is detected. When it is not, the
        // whole row is hidden, so neither branch below runs.
        if (fingerPrintManager.isHardwareDetected) {
            if (SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(TextDecoder.decode(""), SAAuthType.FINGERPRINT))) {
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_delete)?.visibility = View.VISIBLE
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
                // The registered case uses FingerprintButtonListener2 and the unregistered case
                // uses FingerprintButtonListener; both get the same manager and transaction.
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register).setOnClickListener(FingerprintButtonListener2(this, fingerPrintManager,transaction))
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_delete).setOnClickListener(ConfirmClickListener(this))
            } else {

                requireView().findViewById<ImageView>(R.id.simpleauth_select_fingerprint_image).setImageResource(R.drawable.simpleauth_login_icon_finger_id_disable)
                requireView().findViewById<I18nTextView>(R.id.simpleauth_select_fingerprint_text).setTextColor(getActivity()?.getResources()?.getColor(R.color.simpleauth_select_disable)!!)
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_delete).visibility = View.GONE
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register).background = context?.resources?.getDrawable(R.drawable.simpleauth_manage_button_bg)
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register).setOnClickListener(FingerprintButtonListener(this, fingerPrintManager, transaction))
            }
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_fingerprint).visibility = View.GONE
        }



        // When a pattern alias exists, the register button's listener receives the CHANGE action.
        // The unregistered case passes no action and relies on that listener's default.
        if (SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(StringDecoder.decode(""), SAAuthType.PATTERN))) {
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_delete).visibility = View.VISIBLE
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).text = ServiceLocator.getLocalizedString(TextDecoder.decode(""))
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).setOnClickListener(SimpleAuthClickListener(this, transaction, AuthConstants.SimpleAuthAction.CHANGE))
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_delete).setOnClickListener(LaunchMainClickListener(this))
        } else {
            requireView().findViewById<ImageView>(R.id.simpleauth_select_pattern_image).setImageResource(R.drawable.simpleauth_login_icon_pattern_id_disable)
            requireView().findViewById<I18nTextView>(R.id.simpleauth_select_pattern_text).setTextColor(getActivity()?.getResources()?.getColor(R.color.simpleauth_select_disable)!!)
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_delete).visibility = View.GONE
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).background = context?.resources?.getDrawable(R.drawable.simpleauth_manage_button_bg)
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register)?.text = ServiceLocator.getLocalizedString(TextDecoder.decode(""))
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).setOnClickListener(SimpleAuthClickListener(this,transaction))
        }

        // The password row is not checked for an alias. Its register button always gets
        // DismissClickListener, and its icon, label and delete button are left as the layout
        // defines them.
        requireView().findViewById<I18nButton>(R.id.simpleauth_password_register).setOnClickListener(DismissClickListener(this))
    }

    /**
     * Select mode turns each method that has a stored alias into a tappable row and hides each
     * method that has none. The password row is always shown. Whether the login button shows, and
     * which labels or manage containers appear, depends on mainActivity.isConfigLoaded() and the
     * saved auth preference.
     */
    private fun setupSelectView() {
        requireView().findViewById<I18nTextView>(R.id.simpleauth_select_title).text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
        requireView().findViewById<TextView>(R.id.simpleauth_select_message).text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))

        // INVISIBLE rather than GONE, so the button keeps its space in the layout while config is
        // not loaded.
        if(!mainActivity.isConfigLoaded()) {
            requireView().findViewById<I18nButton>(R.id.simpleauth_select_login_btn).visibility = View.INVISIBLE
        } else {
            // The label is the localized string followed by a decoded suffix; inserting at index 0
            // of an empty builder is the same as appending.
            requireView().findViewById<I18nButton>(R.id.simpleauth_select_login_btn).text = StringBuilder().insert(0, ServiceLocator.getLocalizedString(StringDecoder.decode(""))).append(TextDecoder.decode("")).toString()
            requireView().findViewById<I18nButton>(R.id.simpleauth_select_login_btn).setOnClickListener(SelectLoginClickListener(this))
        }

        if (SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(StringDecoder.decode(""), SAAuthType.PIN))) {
            // The row container is made clickable and the inner register button is not. A tap on
            // the button is then not consumed by the button and reaches the row's listener.
            var pinManageContainer = requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pin)
            pinManageContainer.isClickable = true
            pinManageContainer.isFocusable = true

            var pinRegisterBtn = requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register)
            pinRegisterBtn.isClickable = false
            pinRegisterBtn.isFocusable = false
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register).setBackgroundResource(R.drawable.simpleauth_manage_button_bg)
            requireView().findViewById<I18nButton>(R.id.simpleauth_pin_delete).visibility = View.GONE

            if(mainActivity.isConfigLoaded()) {
                // The stored preference is compared with the enum ordinal, so it must follow
                // SimpleAuthType's declaration order; reordering that enum changes which row
                // hides. Example: if the stored value equals PIN.ordinal, the PIN manage container
                // is hidden and the other rows show register labels.
                if(AuthPreferences.loadAuthPreference(context) == AuthConstants.SimpleAuthType.PIN.ordinal) {
                    requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pin_manage_container).visibility = View.GONE
                } else {
                    requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register)?.text = ServiceLocator.getLocalizedString(TextDecoder.decode(""))
                }
            } else {
                requireView().findViewById<I18nButton>(R.id.simpleauth_pin_register)?.text = ServiceLocator.getLocalizedString(TextDecoder.decode(""))
            }

            val startAuthAction = ShowFragmentAction(this)
            // PIN uses PinAuthClickListener wrapping ShowFragmentAction, unlike pattern, which
            // uses AuthButtonClickListener with its own action.
            pinManageContainer.setOnClickListener(PinAuthClickListener(this@AuthDialogFragment, startAuthAction))
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pin).visibility = View.GONE
        }

        // Unlike manage mode, this does not check for fingerprint hardware; only the stored alias
        // decides whether the row shows.
        if (SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(TextDecoder.decode(""), SAAuthType.FINGERPRINT))) {
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_fingerprint).isClickable = true
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_fingerprint).isFocusable = true
            requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register).isClickable = false
            requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register).isFocusable = false

            requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register).setBackgroundResource(R.drawable.simpleauth_manage_button_bg)
            requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_delete).visibility = View.GONE

            if(mainActivity.isConfigLoaded()) {
                if(AuthPreferences.loadAuthPreference(context) == AuthConstants.SimpleAuthType.FINGERPRINT.ordinal) {
                    requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_fingerprint_manage_container).visibility = View.GONE
                } else {
                    requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
                }
            } else {
                requireView().findViewById<I18nButton>(R.id.simpleauth_fingerprint_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
            }
            // The listener goes on the row container, which the lines above made clickable while
            // the inner button was not.
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_fingerprint).setOnClickListener(FingerprintConfirmListener(this))
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_fingerprint).visibility = View.GONE
        }

        // This follows the same row pattern as PIN: the container is clickable, the inner button
        // is inert, the delete button is hidden, and the label or manage container depends on the
        // preference.
        if (SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(StringDecoder.decode(""), SAAuthType.PATTERN))) {
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pattern).isClickable = true
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pattern).isFocusable = true
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).isClickable = false
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).isFocusable = false
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register).setBackgroundResource(R.drawable.simpleauth_manage_button_bg)
            requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_delete).visibility = View.GONE

            if(mainActivity.isConfigLoaded()) {
                if(AuthPreferences.loadAuthPreference(context) == AuthConstants.SimpleAuthType.PATTERN.ordinal) {
                    requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pattern_manage_container).visibility = View.GONE
                } else {
                    requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register)?.text = ServiceLocator.getLocalizedString(TextDecoder.decode(""))
                }
            } else {
                requireView().findViewById<I18nButton>(R.id.simpleauth_pattern_register)?.text =  ServiceLocator.getLocalizedString(TextDecoder.decode(""))
            }

            val startAuthAction = ShowPatternRegisterAction(this)
            // The pattern row's tap runs ShowPatternRegisterAction through
            // AuthButtonClickListener.
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pattern).setOnClickListener(AuthButtonClickListener(this@AuthDialogFragment, startAuthAction))
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_pattern).visibility = View.GONE
        }

        // The password row is set up without any alias check, so it is the one method always
        // listed in select mode.
        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_password).isClickable = true
        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_password).isFocusable = true
        requireView().findViewById<I18nButton>(R.id.simpleauth_password_register).isClickable = false
        requireView().findViewById<I18nButton>(R.id.simpleauth_password_register).isFocusable = false

        if(mainActivity.isConfigLoaded()) {
            // The same preference test hides the password manage container when PASSWORD's ordinal
            // is the stored value.
            if(AuthPreferences.loadAuthPreference(context) == AuthConstants.SimpleAuthType.PASSWORD.ordinal) {
                requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_password_manage_container).visibility = View.GONE
            } else {
                requireView().findViewById<I18nButton>(R.id.simpleauth_password_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
            }
        } else {
            requireView().findViewById<I18nButton>(R.id.simpleauth_password_register)?.text = ServiceLocator.getLocalizedString(StringDecoder.decode(""))
        }
        // A tap anywhere on the password row goes to DialogConfirmClickListener, since its inner
        // button was made non-clickable above.
        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_select_password).setOnClickListener(DialogConfirmClickListener(this))
    }
}
