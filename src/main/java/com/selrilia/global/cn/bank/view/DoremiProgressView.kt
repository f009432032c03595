/*
 * Shows a looping frame animation as an ImageView background. Every constructor sets the
 * progress_doremi drawable and starts it, so the view animates as soon as it exists, with no
 * outside call. findCachedView and clearViews keep a map of child views that is built on first
 * lookup.
 */
package com.selrilia.global.cn.bank.view

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.selrilia.global.cn.bank.R

internal class DoremiProgressView : ImageView {
    private var viewCache: HashMap<Int, View?>? = null

    constructor(context: Context?) : super(context) {
        setBackgroundAndStartAnim()
    }

    constructor(context: Context?, layoutID: Int?) : super(context) {
        setBackgroundAndStartAnim()
    }

    constructor(context: Context?, attr: AttributeSet) : super(context, attr) {
        setBackgroundAndStartAnim()
    }

    constructor(context: Context?, attr: AttributeSet, defStyle: Int) : super(context, attr, defStyle) {
        setBackgroundAndStartAnim()
    }

    private fun setBackgroundAndStartAnim() {
        setBackgroundResource(R.drawable.progress_doremi)
        (getBackground() as AnimationDrawable).start()
    }

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null from findViewById is stored but reads back as a miss, so the search runs again on
        // the next call.
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view
    }

    fun clearViews() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }
}
