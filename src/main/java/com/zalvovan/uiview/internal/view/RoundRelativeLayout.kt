package com.zalvovan.uiview.internal.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.zalvovan.util.Utils

/** RelativeLayout clipped to rounded corners while round (the dimmed web view frame). */
class RoundRelativeLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RelativeLayout(context, attrs) {

    private val radius = Utils.dpToPixel(10f, context).toFloat()
    private val rect = RectF()
    private val path = Path()
    private var round = true

    fun setRound(round: Boolean) {
        this.round = round
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        if (!round) {
            super.dispatchDraw(canvas)
            return
        }
        val saveCount = canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restoreToCount(saveCount)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        path.reset()
        rect.set(0f, 0f, w.toFloat(), h.toFloat())
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        path.close()
    }
}
