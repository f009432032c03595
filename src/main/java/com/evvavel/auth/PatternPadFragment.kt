/*
 * Shows the pattern-lock pad for a simple-auth action and registers a PatternAuthListener, built
 * with this fragment, for the pattern view's events. The public fields are state that holders of
 * this fragment can read or set. Leaving the screen pops this fragment in onPause unless
 * finishedNormally was set first, as the close button does.
 */
package com.evvavel.auth

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.andrognito.patternlockview.PatternLockView
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity
import com.selrilia.global.cn.bank.util.RootCheckerRoutine

class PatternPadFragment(val authAction: AuthConstants.SimpleAuthAction,
                           val authCallback: (success: Boolean, transactionId: String?, error: AuthConstants.SimpleAuthError?, action: AuthConstants.SimpleAuthAction) -> Unit) : Fragment() {

  //Auth behavior parameters
  lateinit var hostActivity: ShinhanChinaMainActivity
  var patternText: String = ""

  var retryCount: Int = 0

  var finishedNormally = false
  var dismissed = false

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    // The hosting activity must be the app's main activity class, or this cast throws.
    hostActivity = activity as ShinhanChinaMainActivity
    val window: View = inflater.inflate(R.layout.simpleauth_pattern_dialog, container, false)

    return window
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    //READ SAVED SETTINGS VALUES FIRST
    retryCount = if (authAction == AuthConstants.SimpleAuthAction.AUTHENTICATE) {
      // For AUTHENTICATE, reads a decoded int from a private preferences file, 0 when absent; the
      // !! requires the fragment to be attached. Every other action starts at 0.
      activity?.getSharedPreferences(RootCheckerRoutine.decryptString(""), Activity.MODE_PRIVATE)?.getInt(RootCheckerRoutine.decryptString(""), 0)!!
    } else {
      0
    }


    requireView().findViewById<ImageButton>(R.id.pattern_close).setOnClickListener(PatternPadCloseListener(this))

    val patternListener = PatternAuthListener(this)
    // The correct and normal states share one colour, and the normal and selected dot sizes are
    // equal, so a chosen dot is not enlarged.
    requireView().findViewById<PatternLockView>(R.id.pattern_view).correctStateColor = activity!!.getColor(R.color.mainBlue)
    requireView().findViewById<PatternLockView>(R.id.pattern_view).normalStateColor = activity!!.getColor(R.color.mainBlue)
    requireView().findViewById<PatternLockView>(R.id.pattern_view).dotNormalSize = activity!!.resources.getDimensionPixelSize(R.dimen.pattern_dot_size)
    requireView().findViewById<PatternLockView>(R.id.pattern_view).dotSelectedSize = activity!!.resources.getDimensionPixelSize(R.dimen.pattern_dot_size)
    requireView().findViewById<PatternLockView>(R.id.pattern_view).addPatternLockListener(patternListener)
  }

  /**
   * Both pops are queued rather than run at once: first the top entry, then everything up to and
   * including the decoded tag.
   */
  fun popBackStackSafely() {
    fragmentManager?.popBackStack()
    fragmentManager?.popBackStack(RootCheckerRoutine.decryptString(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
  }

  override fun onPause() {
    super.onPause()
    // Skipped after the close button, which sets finishedNormally and pops the back stack on its
    // own.
    if (!finishedNormally) {
      /**
       * POP fragment itself out of the backstack when navigating out of the fragment.
       */
      fragmentManager?.popBackStack()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
