/*
 * Hosts the simple-auth screens for PIN, fingerprint and pattern, and chooses the layout, texts
 * and click listeners from the authType and authAction given at construction. onCreate reads any
 * stored retry count and prepares AuthPreferences for the type. onViewCreated then wires the
 * screen and, for fingerprint and pattern, usually pushes the matching input fragment into
 * dialogfragment_container through replaceFragment. For PIN it draws empty digit slots, and
 * requestAuthSetup sends a server request whose reply goes to AuthResponseHandler together with a
 * keypad result handler; performAuth turns an encrypted keypad result into the SDK register,
 * change or authenticate call.
 */
package com.evvavel.auth

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.os.Bundle

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.evvavel.auth.AuthConstants.SimpleAuthAction
import com.evvavel.auth.AuthConstants.SimpleAuthType
import com.lorvatix.mobile.sipkeyboard.SipResult
import com.github.kittinunf.fuel.httpGet
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine
import com.selrilia.global.cn.bank.view.I18nTextView
import com.selrilia.security.simpleauth.android.alias.SAAliasUtil
import com.selrilia.security.simpleauth.simpleauth_connector.authui.SAAuthType
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException

import syvitec.selvolio.hybridconfig.HybridConfig
import syvitec.selvolio.utility.Log

import kotlin.jvm.internal.Ref
import org.apache.cordova.CallbackContext

/**
 * authType and authAction are read by every lifecycle step and also by the listener classes that
 * receive this fragment; FingerprintCloseClickListener, for example, checks authAction.
 */
class AuthFragment(val authType: SimpleAuthType, val authAction: SimpleAuthAction, val callbackContext: CallbackContext? = null) : Fragment() {

    /**
     * Set in onCreate from the host activity; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainActivity : ShinhanChinaMainActivity
    /**
     * Image slots for entered PIN digits, rebuilt by buildPinDots; slot i shows whether digit i is
     * filled.
     */
    private var pinDots = ArrayList<ImageView>()
    /**
     * Digits entered so far; buildPinDots resets it to 0.
     */
    var pinLength = 0
    /**
     * Stored attempt count for PIN authentication; every other action starts at 0.
     */
    var retryCount = 0

    val logTag = this.javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException under any other activity, so this fragment only runs
        // inside ShinhanChinaMainActivity.
        mainActivity = activity as ShinhanChinaMainActivity
        when (authType) {
            SimpleAuthType.PIN -> {
                // The count is read only when authenticating, and a missing key gives 0. The !!
                // throws if the fragment has no activity yet.
                retryCount = if (authAction == SimpleAuthAction.AUTHENTICATE) activity?.getSharedPreferences(xorDecode(""),Context.MODE_PRIVATE)!!.getInt(RootCheckerRoutine.decryptString(""),0) else 0
                // Each supported type prepares AuthPreferences for itself. NONE and PASSWORD fall
                // to the else branch, which only logs, so they skip this setup.
                AuthPreferences.initSimpleAuth(activity!!, SimpleAuthType.PIN)
            }
            SimpleAuthType.FINGERPRINT -> {
                AuthPreferences.initSimpleAuth(activity!!, SimpleAuthType.FINGERPRINT)
            }
            SimpleAuthType.PATTERN -> {
                AuthPreferences.initSimpleAuth(activity!!, SimpleAuthType.PATTERN)
            }
            else -> {
                Log.d(logTag, RootCheckerRoutine.decryptString(""))
            }
        }
    }

    /**
     * Only PIN, FINGERPRINT and PATTERN have a layout. Any other type makes the when yield null,
     * and the !! then throws NullPointerException, so this fragment must be built with one of
     * those three.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(when (authType) {
        SimpleAuthType.PIN -> R.layout.simpleauth_pin
        SimpleAuthType.FINGERPRINT -> R.layout.simpleauth_fingerprint
        SimpleAuthType.PATTERN -> R.layout.simpleauth_pattern
        else -> null
    }!!, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (authType) {
            SimpleAuthType.PIN -> {
                // A mutable holder is used instead of a local Boolean because ToggleClickListener
                // keeps the same object and sees any later change to it.
                val showErrorMessage = Ref.BooleanRef()
                showErrorMessage.element = false

                when (authAction) {
                    SimpleAuthAction.REGISTER -> {
                        // Register and change turn the error message on and authenticate turns it
                        // off; the value feeds requestAuthSetup and the cover tap listener.
                        showErrorMessage.element = true
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_title).setText(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_message).setText(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")))
                        // INVISIBLE hides the switch to another login but keeps its space in the
                        // layout.
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pin_login_container).visibility = View.INVISIBLE
                    }
                    SimpleAuthAction.AUTHENTICATE -> {
                        showErrorMessage.element = false
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_title).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_pin_logo).visibility = View.VISIBLE
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        // Without a stored PIN key alias there is nothing to authenticate against.
                        // The alert closes this screen when confirmed, and the early return leaves
                        // the info, close and cover listeners unset and skips requestAuthSetup.
                        if (!SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.PIN))) {
                            mainActivity.showAlert(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")), {
                                // The pop is posted through runOnUiThread, and it is skipped if
                                // the fragment has lost its activity by then.
                                activity?.runOnUiThread {
                                    parentFragmentManager.popBackStack()
                                }
                            })
                            return
                        }

                        // When the stored flag is true, an alert offering AuthRestartAction is
                        // shown. Unlike the missing-alias case, the setup below still runs.
                        if (activity?.getSharedPreferences(xorDecode(""),Context.MODE_PRIVATE)!!.getBoolean(RootCheckerRoutine.decryptString(""), false)) {
                            mainActivity.showAlert(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")), AuthRestartAction(this))
                        }

                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pin_login_container).setOnClickListener(ShowPinLoginDialogClickListener(this))
                    }
                    SimpleAuthAction.CHANGE -> {
                        showErrorMessage.element = true
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_title).setText(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pin_message).setText(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pin_login_container).visibility = View.INVISIBLE
                    }
                    else -> {}
                }
                // These listeners and the digit slots are set for every PIN action, after the
                // texts for each action.
                requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pin_info_container).setOnClickListener(ShowConfirmDialogClickListener(this))
                requireView().findViewById<ImageButton>(R.id.simpleauth_pin_close_btn).setOnClickListener(AuthActionClickListener(this))
                buildPinDots()
                requireView().findViewById<LinearLayout>(R.id.simpleauth_pin_cover).setOnClickListener(ToggleClickListener(this, showErrorMessage))

                // Only the flag's current value is passed here; ToggleClickListener alone holds
                // the live holder.
                requestAuthSetup(showErrorMessage.element)
            }
            SimpleAuthType.FINGERPRINT -> {
                // One callback object serves both the finger image tap and the
                // FingerprintAuthFragment, so results from either path reach the same handler.
                val authCallback = SimpleAuthResultCallback(this)

                when (authAction) {
                    SimpleAuthAction.REGISTER -> {
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_fingerprint_loginselect_container).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_finger).setOnClickListener(FragmentOpenClickListener2(this, authCallback))
                        // Register and change open the fingerprint dialog at once, without the
                        // alias or flag checks that authenticate performs.
                        replaceFragment(FingerprintAuthFragment(authAction, authCallback), xorDecode(""))
                    }
                    SimpleAuthAction.AUTHENTICATE -> {
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_title).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_finger_logo).visibility = View.VISIBLE
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<ImageView>(R.id.simpleauth_finger).setOnClickListener(FragmentLaunchClickListener(this, authCallback))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_fingerprint_loginselect_container).setOnClickListener(ConfirmDialogListener(this))
                        // The checks run in order. A missing alias shows an alert with
                        // SessionResetLambda, a set flag shows a restart alert, and only when both
                        // pass does the dialog open.
                        if (!SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.FINGERPRINT))) {
                            mainActivity.showAlert(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")),
                                SessionResetLambda(this))
                        } else if (activity?.getSharedPreferences(xorDecode(""),Context.MODE_PRIVATE)!!.getBoolean(RootCheckerRoutine.decryptString(""), false)) {
                            mainActivity.showAlert(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")), AuthRestartAction(this))
                        } else {
                            replaceFragment(FingerprintAuthFragment(authAction, authCallback), xorDecode(""))}
                    }
                    SimpleAuthAction.CHANGE -> {
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_finger_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_fingerprint_loginselect_container).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_finger).setOnClickListener(AuthFragmentClickListener(this, authCallback))
                        replaceFragment(FingerprintAuthFragment(authAction, authCallback), xorDecode(""))
                    }
                    else -> {}
                }
            // Set for every fingerprint action, including those the inner when ignores.
            requireView().findViewById<ImageButton>(R.id.simpleauth_finger_close_btn).setOnClickListener(FingerprintCloseClickListener(this))
            }
            SimpleAuthType.PATTERN -> {
                // Pattern mirrors the fingerprint branch, using PatternPadFragment with its own
                // result handler, alert actions and click listeners.
                val authCallback = PatternAuthResultHandler(this)

                when (authAction) {
                    SimpleAuthAction.REGISTER -> {
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pattern_loginselect_container).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_pattern).setOnClickListener(ShowFragmentClickListener(this, authCallback))
                        replaceFragment(PatternPadFragment(authAction, authCallback), xorDecode(""))
                    }
                    SimpleAuthAction.AUTHENTICATE -> {
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_title).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_pattern_logo).visibility = View.VISIBLE
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<ImageView>(R.id.simpleauth_pattern).setOnClickListener(FragmentOpenClickListener(this, authCallback))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pattern_loginselect_container).setOnClickListener(ShowPatternLoginDialogClickListener(this))
                        // As with fingerprint, a missing pattern alias or a set flag shows an
                        // alert instead of the pattern pad.
                        if (!SAAliasUtil.isAliasExist(SAAliasUtil.getAlias(RootCheckerRoutine.decryptString(""), SAAuthType.PATTERN))) {
                            mainActivity.showAlert(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")),
                                ToggleStateLambda(this))
                        } else if (activity?.getSharedPreferences(xorDecode(""),Context.MODE_PRIVATE)!!.getBoolean(RootCheckerRoutine.decryptString(""), false)) {
                            mainActivity.showAlert(ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString("")),
                                RestartAppAction(this))
                        } else {
                            replaceFragment(PatternPadFragment(authAction, authCallback), xorDecode(""))
                        }
                    }
                    SimpleAuthAction.CHANGE -> {
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_title).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<I18nTextView>(R.id.simpleauth_pattern_message).setText(ServiceLocator.getLocalizedString(xorDecode("")))
                        requireView().findViewById<ConstraintLayout>(R.id.simpleauth_pattern_loginselect_container).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.simpleauth_pattern).setOnClickListener(OpenAuthFragmentClickListener(this, authCallback))
                        replaceFragment(PatternPadFragment(authAction, authCallback), xorDecode(""))
                    }
                    else -> {}
                }
                // The close listener is set for every pattern action.
                requireView().findViewById<ImageButton>(R.id.simpleauth_pattern_close_btn).setOnClickListener(PatternCloseClickListener(this))
            }
            else -> {}
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // region layout helpers
    fun buildPinDots() {
        // Clears the cover and any earlier slots, then adds dash images sized and spaced by
        // dimension resources. It resets pinLength so that the count and the slots agree, and
        // calling it again always gives a fresh, empty row.
        val pinCover = requireView().findViewById<LinearLayout>(R.id.simpleauth_pin_cover)
        pinCover.removeAllViews()
        pinDots = ArrayList()
        pinLength = 0

        // The PIN row always has six slots, so updatePinDots can fill at most six.
        val length = 6

        for (index in 0 until length) {
            val param = ImageView(requireContext())
            val paramWidth: Int = resources.getDimensionPixelSize(R.dimen.grid_cover_width)
            val paramHeight: Int = resources.getDimensionPixelSize(R.dimen.grid_cover_height)
            val layoutParams = LinearLayout.LayoutParams(paramWidth, paramHeight)
            val marginHorizontalDim: Int = resources.getDimensionPixelSize(R.dimen.grid_cover_margin_horizontal)

            // Equal start and end margins give every slot the same gap on each side, which makes
            // the space between neighbours twice the margin.
            layoutParams.marginStart = marginHorizontalDim
            layoutParams.marginEnd = marginHorizontalDim
            param.layoutParams = layoutParams

            // Initially we will show the '_'
            param.setImageResource(R.drawable.cyberkeyboard_input_dash)
            // Add the keys in ArrayList
            pinDots.add(param)
            // Add the keys on the layout
            pinCover.addView(param)
        }
    }
    // endregion layout helpers

    // region auth helpers
    fun requestAuthSetup(showErrorMessage: Boolean) {
        // KeypadResultHandler receives the keypad outcome; it reaches the keypad through
        // AuthResponseHandler, which gets it below.
        val confirmCallback: (Boolean, SipResult?, Int?, Int?, Int?) -> Unit = KeypadResultHandler(this)

        val dialogTitle = ServiceLocator.getLocalizedString(xorDecode(""))
        val dialogSubtitle = ServiceLocator.getLocalizedString(RootCheckerRoutine.decryptString(""))
        val buttonTitle = ServiceLocator.getLocalizedString(xorDecode(""))

        // The progress dialog goes up before the request. Fuel sends the GET in the background and
        // hands the reply to AuthResponseHandler, together with the dialog texts, the flag and the
        // keypad handler prepared here.
        mainActivity.showProgressDialog()
        // Inserting at index 0 of an empty builder is the same as appending, so the URL is
        // HybridConfig.serverUrl followed by a decoded path.
        val url = StringBuilder().insert(0, HybridConfig.serverUrl).append(xorDecode("")).toString()
        url.httpGet().response(AuthResponseHandler(this, dialogTitle, showErrorMessage, dialogSubtitle, buttonTitle, confirmCallback))
    }

    fun performAuth(action: SimpleAuthAction, keypadResults: SipResult?) {
        // With no keypad result, both encData and encDigest are null and are passed on as they
        // are.
        val encData = keypadResults?.getEncryptInput() //input data
        val encDigest = keypadResults?.getEncryptRandomNum()

        val authCallback = PinAuthResultHandler(this)

        // Start PIN Auth Flow
        when (action) {
            // Register and change share startAuthFlow, while authenticate uses startAuthTask; both
            // show the progress dialog first.
            SimpleAuthAction.REGISTER, SimpleAuthAction.CHANGE -> {
                mainActivity.showProgressDialog()
                try {
                    AuthPreferences.startAuthFlow(context, xorDecode(""), SAAuthType.PIN, action, authCallback, encData, encDigest)
                } catch (ex: SAOperatorException) {
                    mainActivity.dismissProgressDialog()
                }
            }
            SimpleAuthAction.AUTHENTICATE -> {
                mainActivity.showProgressDialog()
                try {
                    AuthPreferences.startAuthTask(context, xorDecode(""), SAAuthType.PIN, action, authCallback, encData, encDigest)
                } catch (ex: SAOperatorException) {
                    mainActivity.dismissProgressDialog()
                }
            }
            else -> {}
        }
    }
    // endregion auth helpers

    private fun updatePinDots(length: Int) {
        // Change the Dot
        for (index in 0 until pinDots.size) {
            // Example: with six slots and length 2, slots 0 and 1 show circles and slots 2 to 5
            // show dashes. A length above six fills every slot, and zero or less leaves all
            // dashes.
            if (index < length) {
                pinDots[index].setImageResource(R.drawable.simpleauth_input_circle)
            } else {
                pinDots[index].setImageResource(R.drawable.cyberkeyboard_input_dash)
            }
        }
    }

    // region fragment transitions
    fun replaceFragment(fragment: Fragment, stackTag: String) {
        // Each call adds a back-stack entry named stackTag before replacing the container, so back
        // or popBackStack returns to the earlier content. The four animations are enter, exit, pop
        // enter and pop exit. With no activity, every chained step is skipped.
        var fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        fragmentTransaction?.setCustomAnimations(R.anim.fade_in_fragment,
                R.anim.fade_out_fragment, R.anim.fade_in_fragment, R.anim.fade_out_fragment)
        fragmentTransaction?.addToBackStack(stackTag)
        fragmentTransaction?.replace(R.id.dialogfragment_container, fragment, stackTag)?.commit()
    }

    /**
     * The keypad is added on top of whatever fills dialogfragment_container instead of replacing
     * it. It is tagged with its class name and is not put on the back stack.
     */
    fun showDialog(keyboardConfiguration: KeypadConfig, callback: (Boolean, SipResult?, Int?, Int?, Int?) -> Unit) {
        val fragmentTransaction = activity?.supportFragmentManager?.beginTransaction()
        val keyboardView = GridKeyboardFragment(keyboardConfiguration,callback)
        fragmentTransaction?.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment)?.add(R.id.dialogfragment_container, keyboardView, keyboardView.javaClass.name)?.show(keyboardView)?.commit()
    }

    fun dismiss() {
        // Pops back-stack entries down to and including the most recent one with the decoded name;
        // if no entry has that name, nothing is popped.
        fragmentManager?.popBackStack(xorDecode(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
    // endregion fragment transitions
}
