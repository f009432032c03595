package com.evvavel.auth

import android.view.View

import androidx.fragment.app.Fragment

import com.selrilia.global.cn.bank.util.RootCheckerRoutine


class FragmentOpenClickListener2(val fragment: AuthFragment2, val action: Function4<Boolean?, *, Int?, Int?, *>) : View.OnClickListener {
    override fun onClick(v: View) {
        val nextFragment = SessionUtil(fragment.getAuthAction(), action)
        fragment.replaceFragment(nextFragment as Fragment, RootCheckerRoutine.decryptString(""))
    }
}
