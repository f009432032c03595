/*
 * Invoking this action finishes the input activity exposed by the holder.
 */
package com.evvavel.auth

class FinishActivityAction(private val fragment: InputActivityHolder) : () -> Unit {
    override fun invoke() {
        fragment.inputActivity.finish()
    }
}
