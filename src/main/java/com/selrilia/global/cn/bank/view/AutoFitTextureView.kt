/*
 * Sizes a TextureView to a chosen width-to-height ratio, or to fixed insets when no ratio is set.
 * setAspectRatio stores the ratio and requests a new layout, and onMeasure then reads the stored
 * pair to work out the measured size from the parent's specs. findCachedView and clearViews share
 * a map of looked-up views that is created on first use.
 */
package com.selrilia.global.cn.bank.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import com.evvavel.auth.TracerDetector
import com.selrilia.global.cn.bank.R

internal class AutoFitTextureView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null, defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {
    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Negative values throw. Zero is accepted and turns the ratio off, so onMeasure takes the
     * inset branch.
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException(TracerDetector.decodeString(""))
        } else {
            ratioWidth = width
            ratioHeight = height
            requestLayout()
        }
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (ratioWidth != 0 && ratioHeight != 0) {
            val width: Int = MeasureSpec.getSize(widthMeasureSpec)
            val height: Int = MeasureSpec.getSize(heightMeasureSpec)
            // Fits the largest box with the ratio inside the spec, using integer maths. With 4:3
            // and a 1080 by 1920 spec, 1080 is below 1920 * 4 / 3 = 2560, so the result is 1080 by
            // 810.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        } else {
            // With no ratio set, the width loses the px240 and px400 dimens and the height loses
            // px180.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) - getContext().getResources().getDimension(R.dimen.px240).toInt() - getContext().getResources().getDimension(R.dimen.px400).toInt(), MeasureSpec.getSize(heightMeasureSpec) - getContext().getResources().getDimension(R.dimen.px180).toInt())
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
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
