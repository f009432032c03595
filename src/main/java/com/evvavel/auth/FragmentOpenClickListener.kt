package com.evvavel.auth

import android.view.View
import org.json.JSONObject

class FragmentOpenClickListener(val mFragment: AuthFragment2, val listener: ((String?, JSONObject?, FailureMsg?, ResponseMsg?) -> Unit)?
) : View.OnClickListener {
    override fun onClick(v: View) {
        mFragment.replaceFragment(AuthCallbackFragment(mFragment.authAction, listener), ErrorStrings.decode(""))
    }
}
