/*
 * Paints a dimmed area around a circular opening with a white ring. onDraw rebuilds one reused
 * Path on every draw as a circle centred at half the width and a third of the height. It then
 * switches the path's fill to inverse, so the path covers everything outside the circle, and fills
 * that area with the background colour after drawing the ring.
 */
package com.selrilia.global.cn.bank.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.selrilia.global.cn.bank.R

internal class EkycFaceView : View {
    private var clearPaint: Paint? = null
    private var strokePaint: Paint? = null
    private var backgroundPaint: Paint? = null
    private val clipPath: Path = Path()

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
        clearPaint = Paint()
        clearPaint?.setColor(Color.TRANSPARENT)
        clearPaint?.setAntiAlias(true)
        clearPaint?.setStyle(Paint.Style.FILL)
        strokePaint = Paint()
        strokePaint?.setColor(Color.WHITE)
        strokePaint?.setAntiAlias(true)
        strokePaint?.setStrokeWidth(10f)
        strokePaint?.setStyle(Paint.Style.STROKE)
        backgroundPaint = Paint()
        backgroundPaint?.setColor(resources.getColor(R.color.ekyc_background))
        backgroundPaint?.setStrokeWidth(700f)
    }

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        clipPath.reset()
        // The radius uses integer maths: a 1080px width gives 540 * 5 / 6 = 450.
        val radius = (width / 2 * 5 / 6).toFloat()
        clipPath.addCircle((width / 2).toFloat(), (height / 3).toFloat(), radius, Path.Direction.CW)
        // Inverse even-odd fill turns the circle into its outside, so the interior is left
        // unpainted.
        clipPath.setFillType(Path.FillType.INVERSE_EVEN_ODD)
        strokePaint?.let {
            canvas.drawCircle(
                (width / 2).toFloat(),
                (height / 3).toFloat(),
                radius,
                it
            )
        }
        // Drawn after the ring, this fill covers the ring's outer 5px and leaves only its inner
        // half visible.
        canvas.drawPath(clipPath, backgroundPaint!!)
        canvas.clipPath(clipPath)
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedView(id: Int): View? {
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
