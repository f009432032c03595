/*
 * Draws a dimmed overlay with a rounded-rectangle window cut through it and a white outline.
 * initPaints builds three paints and an empty rectangle once. onDraw recomputes the window from
 * the current size and dimens, then paints the fill, the outline and the hole, in that order. The
 * hole relies on the view drawing into its own hardware layer.
 */
package com.selrilia.global.cn.bank.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.selrilia.global.cn.bank.R

internal class EkycCameraView : View {
    private var clearPaint: Paint? = null
    private var backgroundPaint: Paint? = null
    private var strokePaint: Paint? = null
    private var bounds: RectF? = null

    constructor(context: Context?) : super(context) {
        initPaints()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initPaints()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaints()
    }

    private fun initPaints() {
        // A plain View skips onDraw by default, so drawing has to be switched on here.
        setWillNotDraw(false)
        // Gives the CLEAR pass a layer of its own to erase, so the cut shows the content
        // underneath rather than a dark hole.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        clearPaint = Paint()
        clearPaint?.setColor(Color.TRANSPARENT)
        clearPaint?.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))
        strokePaint = Paint()
        strokePaint?.setColor(Color.WHITE)
        strokePaint?.setAntiAlias(true)
        strokePaint?.setStrokeWidth(10f)
        strokePaint?.setStyle(Paint.Style.STROKE)
        backgroundPaint = Paint()
        backgroundPaint?.setColor(resources.getColor(R.color.ekyc_background))
        backgroundPaint?.setStyle(Paint.Style.FILL)
        bounds = RectF()
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The window is inset by px200 on each side, px120 at the top and px80 at the bottom. It
        // is recomputed on every draw, so it follows size changes.
        bounds?.left = context.resources.getDimensionPixelSize(R.dimen.px200).toFloat()
        bounds?.top = context.resources.getDimensionPixelSize(R.dimen.px120).toFloat()
        bounds?.right = getWidth().toFloat() - context.resources.getDimensionPixelSize(R.dimen.px200).toFloat()
        bounds?.bottom = getHeight().toFloat() - context.resources.getDimensionPixelSize(R.dimen.px80).toFloat()
        backgroundPaint?.let { canvas.drawRect(0f, 0f, getWidth().toFloat(), getHeight().toFloat(), it) }
        strokePaint?.let { canvas.drawRoundRect(bounds!!, 50f, 50f, it) }
        // This pass is drawn last with the default fill style. It also erases the inner half of
        // the 10px stroke, which leaves a 5px outline.
        clearPaint?.let { canvas.drawRoundRect(bounds!!, 50f, 50f, it) }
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
