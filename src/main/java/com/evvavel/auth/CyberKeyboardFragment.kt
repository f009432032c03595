/*
 * Hosts a secure-keypad PIN entry screen as a fragment and reports the outcome through onResult.
 * It inflates the layout, picks a grid keypad or a text keypad from keypadConfig.type, and hands
 * each input field a delegate object built with this fragment. Views are shown in onViewCreated,
 * keypads are configured in onActivityCreated, and focus is requested in onResume after a short
 * delay, so that lifecycle order matters. Delegates and runnables call back through the alias
 * members and companion wrappers to rebuild indicators, move the container, cancel or dismiss. In
 * grid mode, a row of dash images is switched to circles by updateIndicators as input grows.
 */
package com.evvavel.auth

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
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
 * keypadConfig drives every layout and keypad choice, onResult receives (pinResult, sipResult,
 * cardNumber, resultCode) from this class and its delegates, and isConfirmMode only decides
 * whether the confirm message text is shown.
 */
class CyberKeyboardFragment(
    private val keypadConfig: KeypadConfig,
        val onResult: ( pinResult: Boolean,
                        sipResult: SipResult?,
                        cardNumber: Int?,
                        resultCode: Int?) -> Unit,
        val isConfirmMode: Boolean,
) : Fragment() {

    /**
     * Holds the runtime class's simple name, so a subclass would report its own name.
     */
    val TAG: String = this::class.java.simpleName
    internal var pinLength = 0
    /**
     * buildIndicators resets this to 0 each time it runs.
     */
    var keyboardType: Int= 0

    /**
     * Kept in on-screen order so updateIndicators can map input position i to the i-th image; it
     * is replaced on every rebuild so stale views are never updated.
     */
    private var indicatorViews: ArrayList<ImageView> = ArrayList()

    // the names the keypad's delegates and listeners call this fragment's members by
    val config: KeypadConfig get() = keypadConfig
    val resultCallback get() = onResult
    /**
     * Returns null before the view exists or after it is destroyed, unlike requireView, which
     * throws in those states.
     */
    fun findCachedView(id: Int): View? = view?.findViewById(id)
    fun findCachedViewById(id: Int): View? = findCachedView(id)
    fun rebuildIndicators() = buildIndicators()
    fun setBottomMarginStatic(margin: Int) = setBottomMargin(margin)
    /**
     * Reports a failed result through onResult before removing the fragment, whereas dismiss
     * removes it without any callback.
     */
    fun cancel() = notifyAndDismiss()
    fun dismiss() = removeFragment()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.qrcert_cyberkeyboard_password, container, false)
        rootView.setBackgroundResource(R.color.cyberkeyboard_background_color)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The grid cover row only appears for type 0, and only then are the indicator images built
        // into it.
        if (keypadConfig.type != 0) {
            requireView().findViewById<LinearLayout>(R.id.qrcert_cyberkeyboard_gird_cover).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.qrcert_cyberkeyboard_gird_cover).visibility = View.VISIBLE
            buildIndicators() // 동적으로 인디케이터 생성
        }

        if (isConfirmMode) {
            requireView().findViewById<TextView>(R.id.qrcert_cyberkeyboard_text_confirm).text = keypadConfig.confirmMessage
            requireView().findViewById<TextView>(R.id.qrcert_cyberkeyboard_text_confirm).visibility = View.VISIBLE
        }

        // Closing by the button reports a failed result and removes the fragment, the same as the
        // back key on either keypad.
        requireView().findViewById<ImageView>(R.id.qrcert_cyberkeyboard_text_close).setOnClickListener(View.OnClickListener { _ ->
            notifyAndDismiss()
            removeFragment()
        })
    }

    // 동적으로 인디케이터 추가
    private fun buildIndicators() {
        // Clearing first lets rebuildIndicators run again without stacking a second row of images.
        requireView().findViewById<LinearLayout>(R.id.qrcert_cyberkeyboard_gird_cover).removeAllViews()
        keyboardType = 0
        indicatorViews = ArrayList()

        // Without a configured gridNumber the row has 6 slots, matching the default given to
        // setGridNumber; a gridNumber of 0 builds no images.
        val length = this.keypadConfig.gridNumber ?: 6
        for (i in 0 until length) {
            // 1. ImageView 생성
            val imageView = ImageView(context)

            // The !! throws if the fragment is detached and context is null, so this must only run
            // while attached.
            val width = context?.resources?.getDimensionPixelSize(R.dimen.grid_cover_width)!!
            val height = context?.resources?.getDimensionPixelSize(R.dimen.grid_cover_height)!!
            // LayoutParams 설정
            val layoutParams = LinearLayout.LayoutParams(width, height)
            layoutParams.marginStart = context?.resources?.getDimensionPixelSize(R.dimen.grid_cover_margin_horizontal)!!
            layoutParams.marginEnd = context?.resources?.getDimensionPixelSize(R.dimen.grid_cover_margin_horizontal)!!
            imageView.layoutParams = layoutParams

            // 기본 대시 drawable 설정
            imageView.setImageResource(R.drawable.cyberkeyboard_input_dash)

            // 리스트에 추가
            indicatorViews.add(imageView)

            // 2. 동적으로 추가
            requireView().findViewById<LinearLayout>(R.id.qrcert_cyberkeyboard_gird_cover).addView(imageView)
        }
    }

    // 입력 길이에 따라 원형으로 변경
    fun updateIndicators(length: Int) {
        // Example: with 4 indicators and length 2, slots 0 and 1 become circles and slots 2 and 3
        // stay dashes; a length of 4 or more fills all, and 0 or less leaves all dashes.
        for (i in indicatorViews.indices) {
            val imageView = indicatorViews[i]
            if (i < length) {
                // 입력된 글자: 원형
                imageView.setImageResource(R.drawable.cyberkeyboard_input_circle)
            } else {
                // 아직 입력되지 않은 글자: 대시
                imageView.setImageResource(R.drawable.cyberkeyboard_input_dash)
            }
        }
    }

    /**
     * Runs after onViewCreated, so requireView is available and the grid cover visibility chosen
     * there already holds.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<TextView>(R.id.qrcert_cyberkeyboard_text_title).text = keypadConfig.title
        requireView().findViewById<TextView>(R.id.qrcert_cyberkeyboard_text_message).text = keypadConfig.message
        // A null type, confirm or maxTry falls back to the grid keypad, no confirm field and 5
        // tries respectively.
        val type = keypadConfig.type ?: 0
        val confirm = keypadConfig.confirm ?: false
        val maxTry = keypadConfig.maxTry ?: 5

        if (type == 0) {

            val inputDelegator: GridSipEditTextDelegator = GridKeyboardDelegate(this, confirm)

            // In confirm mode the first field gets the input delegate and the second field gets a
            // confirm delegate built with maxTry; otherwise only the first field is set up.
            if (confirm) {
                val confirmDelegator: GridSipEditTextDelegator = GridConfirmPinDelegator(this, maxTry)
                setupGridInput(requireView().findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip), inputDelegator)
                setupGridInput(requireView().findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip_confirm), confirmDelegator)
            } else {
                setupGridInput(requireView().findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip), inputDelegator)
            }
        } else {
            // The text keypad path shows the text field and hides the grid field, which also stops
            // onResume from focusing the grid field.
            requireView().findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip).visibility = View.VISIBLE
            requireView().findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip).visibility = View.GONE

            val inputDelegator: SipEditTextDelegator = SipKeyboardDelegate(this, confirm)

            if (confirm) {
                val confirmDelegator: SipEditTextDelegator = ConfirmPinDelegator(this, maxTry)
                setupTextInput(requireView().findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip), inputDelegator)
                setupTextInput(requireView().findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip_confirm), confirmDelegator)
            } else {
                setupTextInput(requireView().findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip), inputDelegator)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Each of the four inputs visible at resume gets its own focus runnable, posted 15 ms
        // later on the current thread's looper so the layout can settle first.
        if (requireView().findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip).visibility == View.VISIBLE) {
            Handler().postDelayed (RequestFocusGridSipRunnable(this) , 15.toLong() )
        }

        if (requireView().findViewById<GridSipEditText>(R.id.qrcert_cyberkeyboard_grid_sip_confirm).visibility == View.VISIBLE) {
            Handler().postDelayed (SipFocusRunnable(this ) , 15.toLong() )
        }

        if (requireView().findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip).visibility == View.VISIBLE) {
            Handler().postDelayed (RequestFocusSipRunnable(this) , 15.toLong() )
        }

        if (requireView().findViewById<SipEditText>(R.id.qrcert_cyberkeyboard_text_sip_confirm).visibility == View.VISIBLE) {
            Handler().postDelayed (CyberKeyboardFocusRunnable(this) , 15.toLong() )
        }
    }

    private fun setupGridInput(gridSipEditText: GridSipEditText?, delegator: GridSipEditTextDelegator) {
        // A missing view returns early and leaves that input unconfigured.
        if (gridSipEditText == null) return

        // Maps 0, 1 and 2 to number, QWERTY and symbol keypads; any other value, including null,
        // gets the number keypad.
        val sipKeyboardType = when (keypadConfig.keyboardType) {
            0 -> SIPKeyboardType.NUMBER_KEYBOARD
            1 -> SIPKeyboardType.QWERT_KEYBOARD
            2 -> SIPKeyboardType.SYMBOL_KEYBOARD
            else -> SIPKeyboardType.NUMBER_KEYBOARD
        }

        gridSipEditText.setGridSipEditTextDelegator(delegator)
        gridSipEditText.setOutsideDisappear(false)
        gridSipEditText.setServerRandom(keypadConfig.serverRandom)
        gridSipEditText.setDisorderType(DisorderType.NONE)
        // The keypad's grid size uses the same default of 6 as the indicator row, so both have the
        // same number of slots when gridNumber is null.
        gridSipEditText.setGridNumber(keypadConfig.gridNumber ?: 6)
        gridSipEditText.setSipKeyboardType(sipKeyboardType)
        gridSipEditText.setKeyAnimation(true)
        gridSipEditText.setSpaceKeyIcon (RootCheckerRoutine.decryptString(""))
        gridSipEditText.setGridColor(Color.parseColor(activity?.getString(R.color.cyberkeyboard_input_line)))
        gridSipEditText.setOnKeyListener (object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean  {
                // For back key-down the fragment reports failure and is removed, and false leaves
                // the event unconsumed; every other key event returns true and counts as handled.
                if (event?.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_BACK )) {
                    notifyAndDismiss()
                    removeFragment()
                    return false
                }
                return true
            }
        })

        // This second setGridColor call runs after the one above, so the colour set here is the
        // one applied last.
        gridSipEditText.setGridColor(Color.parseColor(activity?.getString(R.color.cyberkeyboard_title_bg)))       // 라인 컬러

        gridSipEditText.setNodeColor(Color.parseColor(activity?.getString(gun0912.tedimagepicker.R.color.white)))       // dot 컬러
    }

    private fun setupTextInput(sipEditText: SipEditText?, delegator: SipEditTextDelegator) {
        if (sipEditText == null) return

        val sipKeyboardType = when (keypadConfig.keyboardType) {
            0 -> SIPKeyboardType.NUMBER_KEYBOARD
            1 -> SIPKeyboardType.QWERT_KEYBOARD
            2 -> SIPKeyboardType.SYMBOL_KEYBOARD
            else -> SIPKeyboardType.NUMBER_KEYBOARD
        }

        sipEditText.setSipDelegator(delegator)
        sipEditText.setSipKeyboardType(sipKeyboardType)
        sipEditText.setKeyAnimation(true)
        sipEditText.setSpaceKeyIcon (RootCheckerRoutine.decryptString(""))
        sipEditText.setOnKeyListener (object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (event?.action == KeyEvent.ACTION_DOWN  && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    notifyAndDismiss()
                    removeFragment()
                    return false
                }
                return true
            }
        })

        // Text fields are centred with a tinted underline instead of the grid's node and line
        // colours.
        sipEditText.setBackgroundTintList(resources.getColorStateList(R.color.cyberkeyboard_input_line))
        sipEditText.setTextColor(resources.getColor(gun0912.tedimagepicker.R.color.white))
        sipEditText.setGravity(Gravity.CENTER)
    }

    private fun notifyAndDismiss() {
        // A cancel is reported as pinResult false, no SipResult, cardNumber 0 and no resultCode.
        onResult(false, null, 0, null)
        removeFragment()
    }

    // Fragment 종료 및 정리
    private fun removeFragment() {
        val fragment = this
        // Does nothing when the fragment has no activity; commit schedules the removal rather than
        // running it at once.
        activity?.supportFragmentManager?.beginTransaction()?.remove(fragment)?.commit()
    }

    private fun setBottomMargin(margin: Int) {
        val container = requireView().findViewById<ConstraintLayout>(R.id.qrcert_cyberkeyboard_container)
        // The cast throws if the container's parent does not use FrameLayout.LayoutParams, so this
        // needs that layout structure.
        val params = container.layoutParams as FrameLayout.LayoutParams
        params.bottomMargin = margin
        // Assigning the params back makes the view request a new layout so the margin takes
        // effect.
        container.layoutParams = params
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Static entry points for callers that hold a fragment instance but call through the class;
     * cancelInput reports failure before removal, dismiss does not.
     */
    companion object {
        @JvmStatic fun dismiss(host: CyberKeyboardFragment) = host.dismiss()
        @JvmStatic fun setBottomMarginStatic(host: CyberKeyboardFragment, margin: Int) = host.setBottomMargin(margin)
        @JvmStatic fun cancelInput(host: CyberKeyboardFragment) = host.cancel()
    }
}

/** The keypad delegates' name for the fragment they serve. */
typealias BackKeyHost = CyberKeyboardFragment
