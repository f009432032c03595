/*
 * Setting finishedNormally before popping to the decoded tag, inclusive, stops the pad's onPause
 * from popping the back stack a second time.
 */
package com.evvavel.auth

import android.view.View
import androidx.fragment.app.FragmentManager

class PatternPadCloseListener(private val fragment: PatternPadFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        fragment.finishedNormally = true
        fragment.fragmentManager?.popBackStack(AuthConstants.decodeConstant(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
