/*
 * Click listener that calls the owner fragment's requestAuthSetup with the shared flag's value as
 * it is at click time, not at construction.
 */
package com.evvavel.auth

import android.view.View
import kotlin.jvm.internal.Ref

class ToggleClickListener(
    val owner: AuthFragment,
    val flag: Ref.BooleanRef
) : View.OnClickListener {

    override fun onClick(view: View) {
        owner.requestAuthSetup(flag.element)
    }
}
