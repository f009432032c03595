/*
 * Shows a secure keypad in a fragment, either as a row of digit placeholders over a grid field
 * (type 0) or as a plain text field, and reports to the callback given at construction.
 * onViewCreated builds the placeholders. onActivityCreated configures the SipEditText or
 * GridSipEditText fields and attaches delegates built from this fragment. onResume posts a
 * runnable for each visible field. The delegates and runnables call back through the public and
 * companion forwarders to update filledCount, redraw placeholders, move the container or remove
 * the fragment.
 */
package com.evvavel.auth

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.lorvatix.mobile.sipedit.SipEditText
import com.lorvatix.mobile.sipedit.SipEditTextDelegator
import com.lorvatix.mobile.sipedit.grid.GridSipEditText
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator
import com.lorvatix.mobile.sipkeyboard.DisorderType
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType
import com.lorvatix.mobile.sipkeyboard.SipResult
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

/**
 * resultCallback takes a Boolean, a SipResult and three Ints; finishWithResult, the only call
 * shown here, passes false, null, 0, 0, null.
 */
class GridKeyboardFragment(
    val config: KeypadConfig,
    val resultCallback: (Boolean, SipResult?, Int?, Int?, Int?) -> Unit
) : Fragment() {
    // made again by the system, without the caller that awaits its result: it removes itself (onCreate)
    constructor() : this(Gson().fromJson("{}", KeypadConfig::class.java), { _, _, _, _, _ -> })

    /**
     * Holds the placeholder images left to right; updateDigitViews uses the list index as the
     * digit position.
     */
    private var digitViews: MutableList<ImageView> = mutableListOf()
    /**
     * Reset to 0 whenever the placeholders are rebuilt, so a rebuilt row starts empty.
     */
    private var filledCount: Int = 0
    var inputMode: Int = 0

    /**
     * Null limits become 99 and 0; only setupTextInput passes them on, while the grid field's
     * length comes from gridNumber.
     */
    val maxLength: Int = config.maxLength ?: 99
    val minLength: Int = config.minLength ?: 0
    val className = this::class.java.simpleName

    // the names the keypad's delegates and runnables call this fragment's members by
    fun getFilledCount() = filledCount
    /**
     * Stores the count without redrawing; the images change only when updateDigitViews runs, for
     * example through onInputLengthChanged or updateDigitViewsFor.
     */
    fun setFilledCount(count: Int) { filledCount = count }
    /**
     * Looks the id up on every call and returns null while the fragment has no view, before
     * onCreateView or after onDestroyView.
     */
    fun findCachedView(id: Int): View? = view?.findViewById(id)
    fun findCachedViewById(id: Int): View? = findCachedView(id)
    /**
     * Acts on the fragment passed in, which need not be this instance; the two-argument
     * applyBottomMarginFor below does the same.
     */
    fun dismissFragmentFor(fragment: GridKeyboardFragment) = fragment.dismissFragment()
    fun applyBottomMarginFor(bottomMargin: Int) = applyBottomMargin(bottomMargin)
    fun applyBottomMarginFor(fragment: GridKeyboardFragment, bottomMargin: Int) = fragment.applyBottomMargin(bottomMargin)

    // the text keypad's typed length shows on the digit placeholders
    fun onInputLengthChanged(length: Int) {
        filledCount = length
        // With six placeholders, a length of 3 fills the first three and leaves three dashes.
        updateDigitViews(length)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The remove is committed asynchronously, so the view callbacks below can still run once
        // for this instance.
        if (savedInstanceState != null) dismissFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false, so the container attaches the returned view itself.
        return inflater.inflate(R.layout.cyberkeyboard_password, container, false).apply {
            setBackgroundResource(R.color.cyberkeyboard_background_color)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Type 0 is the grid (PIN) keyboard, which shows one placeholder per digit
        if (config.type == 0) {
            requireView().findViewById<LinearLayout>(R.id.cyberkeyboard_gird_cover).visibility = View.VISIBLE
            buildDigitViews()
        }

        // The close button gets a listener that holds this fragment.
        requireView().findViewById<ImageView>(R.id.cyberkeyboard_text_close).setOnClickListener(ButtonClickListener(this))
    }

    private fun buildDigitViews() {
        val container = requireView().findViewById<LinearLayout>(R.id.cyberkeyboard_gird_cover)
        // Clearing both the container and the list means a second call, such as through
        // rebuildDigitViewsFor, replaces the row instead of adding to it.
        container.removeAllViews()
        digitViews = mutableListOf()
        filledCount = 0

        // Defaults to 6, the same default setupGridInput gives gridNumber; a count of 0 or less
        // adds no placeholders.
        val count = config.gridNumber ?: 6

        repeat(count) {
            val imageView = ImageView(context).apply {
                val width = resources.getDimensionPixelSize(R.dimen.grid_cover_width)
                val height = resources.getDimensionPixelSize(R.dimen.grid_cover_height)
                layoutParams = LinearLayout.LayoutParams(width, height)
                .apply {
                    val marginHorizontal = resources.getDimensionPixelSize(R.dimen.grid_cover_margin_horizontal)
                    marginStart = marginHorizontal
                    marginEnd = marginHorizontal
                }

                setImageResource(R.drawable.cyberkeyboard_input_dash)
            }
            // Adding to the list and the container in the same step keeps list index equal to
            // on-screen position.
            digitViews.add(imageView)
            container.addView(imageView)
        }
    }

    private fun updateDigitViews(filledCount: Int) {
        // With filledCount 2 and six views, indexes 0 and 1 show the circle and 2 to 5 the dash; a
        // count at or above the size fills all, and 0 or less shows all dashes.
        digitViews.forEachIndexed { index, imageView ->
            if (index < filledCount) {
                imageView.setImageResource(R.drawable.cyberkeyboard_input_circle)
            } else {
                imageView.setImageResource(R.drawable.cyberkeyboard_input_dash)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Turning off soft input on all four fields stops the system keyboard from opening when
        // they take focus.
        requireView().findViewById<GridSipEditText>(R.id.cyberkeyboard_grid_sip).showSoftInputOnFocus = false
        requireView().findViewById<GridSipEditText>(R.id.cyberkeyboard_grid_sip_confirm).showSoftInputOnFocus = false
        requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip).showSoftInputOnFocus = false
        requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm).showSoftInputOnFocus = false

        requireView().findViewById<TextView>(R.id.cyberkeyboard_text_title).text = config.title
        requireView().findViewById<TextView>(R.id.cyberkeyboard_text_message).text = config.message

        // Without a configured confirm message, a localized string is fetched from ServiceLocator.
        val confirmMessage = config.confirmMessage
            ?: ServiceLocator.instance.getLocalizedString(RootCheckerRoutine.decryptString(""))
        // Null settings default to type 0, no confirmation and five tries.
        val type = config.type ?: 0
        val isConfirm = config.confirm ?: false
        val maxTry = config.maxTry ?: 5

        if (type == 0) {
            val gridSipDelegator = GridSipDelegator(this, isConfirm)

            // With confirmation, the first field gets the delegator built from isConfirm, and the
            // confirm field gets the delegate that alone receives maxTry and confirmMessage.
            if (isConfirm) {
                val gridSipInputDelegate = GridSipInputDelegate(this, maxTry, confirmMessage)
                setupGridInput(
                    requireView().findViewById(R.id.cyberkeyboard_grid_sip),
                    gridSipDelegator
                )
                setupGridInput(
                    requireView().findViewById(R.id.cyberkeyboard_grid_sip_confirm),
                    gridSipInputDelegate
                )
            } else {
                setupGridInput(
                    requireView().findViewById(R.id.cyberkeyboard_grid_sip),
                    gridSipDelegator
                )
            }

        } else {
            // Non-grid types swap which main field is visible; the confirm fields keep the
            // visibility set in the layout.
            requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip).visibility =
                View.VISIBLE
            requireView().findViewById<GridSipEditText>(R.id.cyberkeyboard_grid_sip).visibility =
                View.GONE

            val sipInputDelegate = SipDelegator(this, isConfirm)

            if (isConfirm) {
                val sipConfirmDelegate = SipInputDelegate(this, maxTry, confirmMessage)
                setupTextInput(
                    requireView().findViewById(R.id.cyberkeyboard_text_sip),
                    sipInputDelegate
                )
                setupTextInput(
                    requireView().findViewById(R.id.cyberkeyboard_text_sip_confirm),
                    sipConfirmDelegate
                )
            } else {
                setupTextInput(
                    requireView().findViewById(R.id.cyberkeyboard_text_sip),
                    sipInputDelegate
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Each check reads the visibility left by onActivityCreated, so only the runnables for
        // shown fields are posted, 15 ms later on the current thread's looper, on every resume.
        if (requireView().findViewById<GridSipEditText>(R.id.cyberkeyboard_grid_sip).visibility == View.VISIBLE) {
            Handler().postDelayed(ShowGridKeyboardTask(this), 15)
        }

        if (requireView().findViewById<GridSipEditText>(R.id.cyberkeyboard_grid_sip_confirm).visibility == View.VISIBLE) {
            Handler().postDelayed(ShowSecureKeyboardRunnable(this), 15)
        }

        if (requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip).visibility == View.VISIBLE) {
            Handler().postDelayed(ShowSipKeyboardRunnable(this), 15)
        }

        if (requireView().findViewById<SipEditText>(R.id.cyberkeyboard_text_sip_confirm).visibility == View.VISIBLE) {
            Handler().postDelayed(ShowKeyboardRunnable(this), 15)
        }
    }

    private fun setupGridInput(gridSip: GridSipEditText?, gridSipDelegator: GridSipEditTextDelegator) {
        // A missing field leaves setup undone without error.
        if (gridSip == null) return

        // keyboardType 0, 1 and 2 pick number, QWERTY and symbol keys; null or any other value
        // falls back to the number keyboard, and disorderType falls back to shuffling all keys the
        // same way.
        val keyboardFlag = when (config.keyboardType) {
            0 -> SIPKeyboardType.NUMBER_KEYBOARD
            1 -> SIPKeyboardType.QWERT_KEYBOARD
            2 -> SIPKeyboardType.SYMBOL_KEYBOARD
            else -> SIPKeyboardType.NUMBER_KEYBOARD
        }
        val randomKeyFlag = when (config.disorderType) {
            0 -> DisorderType.ALL
            1 -> DisorderType.ONLY_DIGITAL
            2 -> DisorderType.NONE
            else -> DisorderType.ALL
        }

        with (gridSip) {
            setGridSipEditTextDelegator(gridSipDelegator)
            setLastCharacterShown(config.lastcharacterShown ?: false)
            setSipKeyboardType(keyboardFlag)
            // Cipher type defaults to 1 and the grid length to 6, matching the placeholder count
            // built in buildDigitViews.
            setCipherType(config.encryptType ?: 1)
            setDisorderType(randomKeyFlag)
            gridNumber = config.gridNumber ?: 6
            setServerRandom(config.serverRandom ?: ErrorStrings.xorDecode(""))
            isKeyAnimation = true
            setEncryptState(true)
            setHasButtonClickSound(false)
            isOutsideDisappear = false
            spaceKeyIcon = RootCheckerRoutine.decryptString("")
            setOutputValueType(2)

            // getString on a color resource returns its text form, which parseColor turns into an
            // int; a value it cannot parse makes it throw.
            gridColor = Color.parseColor(activity?.getString(R.color.cyberkeyboard_title_bg))
            nodeColor = Color.parseColor(activity?.getString(gun0912.tedimagepicker.R.color.white))
            // The grid field's key events go to a back-key listener bound to this fragment.
            setOnKeyListener(GridInputBackKeyListener(this@GridKeyboardFragment))
        }
    }

    private fun setupTextInput(sipEditText: SipEditText?, sipEditTextDelegator: SipEditTextDelegator) {
        if (sipEditText == null) return

        val keyboardFlag = when (config.keyboardType) {
            0 -> SIPKeyboardType.NUMBER_KEYBOARD
            1 -> SIPKeyboardType.QWERT_KEYBOARD
            2 -> SIPKeyboardType.SYMBOL_KEYBOARD
            else -> SIPKeyboardType.NUMBER_KEYBOARD
        }
        val randomKeyFlag = when (config.disorderType) {
            0 -> DisorderType.ALL
            1 -> DisorderType.ONLY_DIGITAL
            2 -> DisorderType.NONE
            else -> DisorderType.ALL
        }

        with(sipEditText) {
            setSipDelegator(sipEditTextDelegator)
            setLastCharacterShown(config.lastcharacterShown ?: false)
            setSipKeyboardType(keyboardFlag)
            setCipherType(config.encryptType ?: 1)
            setDisorderType(randomKeyFlag)
            // Unlike the grid setup, a text field gets no gridNumber; its length is bounded by
            // maxLength and minLength below.
            setServerRandom(config.serverRandom ?: RootCheckerRoutine.decryptString(""))
            setKeyAnimation(true)
            setEncryptState(true)
            setHasButtonClickSound(false)
            isOutsideDisappear = false
            spaceKeyIcon = ErrorStrings.xorDecode("")
            setOutputValueType(2)

            setOnKeyListener(TextInputBackKeyListener(this@GridKeyboardFragment))
            backgroundTintList = this@GridKeyboardFragment.resources.getColorStateList(R.color.cyberkeyboard_input_line)
            setTextColor(this@GridKeyboardFragment.resources.getColor(gun0912.tedimagepicker.R.color.white))
            gravity = Gravity.CENTER
            // Without configured limits, the text field accepts 0 to 99 characters.
            setPasswordMaxLength(maxLength)
            setPasswordMinLength(minLength)
        }
    }

    /**
     * The callback runs before the remove is queued, so it still sees the fragment attached.
     */
    fun finishWithResult() {
        resultCallback.invoke(false, null, 0, 0, null)
        dismissFragment()
    }

    fun dismissFragment() {
        // Every step is null-safe: a detached fragment has no activity, and the call then does
        // nothing; commit queues the removal rather than running it at once.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }

    private fun applyBottomMargin(bottomMargin: Int) {
        // The cast requires the container's parent to use FrameLayout params, or it throws
        // ClassCastException; reassigning layoutParams makes the new margin take effect.
        val container = requireView().findViewById<ConstraintLayout>(R.id.cyberkeyboard_container)
        val layoutParams = container.layoutParams as FrameLayout.LayoutParams
        layoutParams.bottomMargin = bottomMargin
        container.layoutParams = layoutParams
    }

    /**
     * Two regex replacements run in sequence on the text; a null input returns null.
     */
    fun normalizeInput(s: String?): String? {
        return s?.replace(Regex(RootCheckerRoutine.decryptString("")), ErrorStrings.xorDecode(""))?.replace(Regex(RootCheckerRoutine.decryptString("")), ErrorStrings.xorDecode(""))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * These forwarders let the keypad delegates and runnables reach private members such as
     * buildDigitViews, updateDigitViews and applyBottomMargin on a given instance.
     */
    companion object {
        fun getConfig(fragment: GridKeyboardFragment) = fragment.config
        fun dismissFragmentFor(fragment: GridKeyboardFragment) = fragment.dismissFragment()
        fun applyBottomMarginFor(fragment: GridKeyboardFragment, bottomMargin: Int) = fragment.applyBottomMargin(bottomMargin)
        fun normalizeInputFor(fragment: GridKeyboardFragment, s: String?) = fragment.normalizeInput(s)
        fun rebuildDigitViewsFor(fragment: GridKeyboardFragment) = fragment.buildDigitViews()
        fun updateDigitViewsFor(fragment: GridKeyboardFragment, filledCount: Int) = fragment.updateDigitViews(filledCount)
    }
}

/** The keypad runnables' name for this fragment. */
typealias PasswordKeyboardFragment = GridKeyboardFragment
