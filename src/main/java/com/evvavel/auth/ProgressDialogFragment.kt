/*
 * Window styling happens in onCreateView, before the dialog's content is set.
 */
package com.evvavel.auth

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import com.selrilia.global.cn.bank.view.DoremiProgressView

/**
 * 진행 중 표시 다이얼로그: 투명한 창에 DoremiProgressView (progress_doremi 애니메이션) 를 보여준다.
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requestFeature must come before the window gets content, which DialogFragment sets only
        // after onCreateView returns.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The view is built in code, so inflater and container are not used.
        return DoremiProgressView(requireContext())
    }
}
