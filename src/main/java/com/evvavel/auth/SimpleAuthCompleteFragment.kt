/*
 * Shows the message for a finished simple-auth register, change or unregister, picked by
 * authAction, and on confirm removes itself from the back stack and has the main activity reload
 * with its status.
 */
package com.evvavel.auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selrilia.global.cn.bank.R
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

/**
 * 간편인증 등록 / 변경 / 해지 완료 화면. 확인을 누르면 화면을 닫고 인증 상태와 함께 웹 페이지를 다시 부른다.
 */
class SimpleAuthCompleteFragment(
    val authType: AuthConstants.SimpleAuthType,
    val authAction: AuthConstants.SimpleAuthAction
) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.simpleauth_complete, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast fails unless the host activity is the main activity, which supplies the
        // localized strings and the reload.
        val mainActivity = activity as ShinhanChinaMainActivity
        view.findViewById<TextView>(R.id.simpleauth_complete_message).text = mainActivity.getLocalizedString(
            when (authAction) {
                AuthConstants.SimpleAuthAction.CHANGE -> R.string.simpleauth_change_complete
                AuthConstants.SimpleAuthAction.UNREGISTER -> R.string.simpleauth_delete_complete
                else -> R.string.simpleauth_register_complete
            }
        )
        view.findViewById<View>(R.id.simpleauth_complete_confirm).setOnClickListener {
            parentFragmentManager.popBackStack()
            mainActivity.reloadWithStatus()
        }
    }
}
