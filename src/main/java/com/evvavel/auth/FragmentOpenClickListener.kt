/*
 * Opens the pattern pad in place of the auth fragment, passing on the fragment's current action
 * and the result listener.
 */
package com.evvavel.auth

import android.view.View

class FragmentOpenClickListener(val mFragment: AuthFragment, val listener: (Boolean, String?, AuthConstants.SimpleAuthError?, AuthConstants.SimpleAuthAction) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        mFragment.replaceFragment(PatternPadFragment(mFragment.authAction, listener), ErrorStrings.decode(""))
    }
}
