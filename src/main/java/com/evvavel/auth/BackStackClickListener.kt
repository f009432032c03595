package com.evvavel.auth

import android.view.View
import androidx.fragment.app.FragmentManager
import com.selrilia.global.cn.bank.ShinhanChinaMainActivity

/**
 * `BackStackClickListener` is an `OnClickListener` implementation used with the `AuthFragment` class.
 * When clicked, it reloads the main activity's status and pops the back stack.
 *
 * @property fragment The `AuthFragment` instance associated with this listener. This reference allows the listener to interact
 * with the fragment's activity and its `FragmentManager` to manage the back stack.
 */
internal class BackStackClickListener(private val fragment: AuthFragment) : View.OnClickListener {
    /**
     * This function is called when a view is clicked. It executes the logic to navigate back in the app.
     * @param view The view that was clicked.
     */
    override fun onClick(view: View) {
        // `AuthFragment`가 호스팅되는 `ShinhanChinaMainActivity`의 `reloadWithStatus()`를 호출합니다.
        (fragment.activity as ShinhanChinaMainActivity).reloadWithStatus()

        // 해당 태그의 항목과 그 위의 모든 항목을 백스택에서 제거합니다.
        fragment.fragmentManager?.popBackStack(TracerDetector
            .decode(""), FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
