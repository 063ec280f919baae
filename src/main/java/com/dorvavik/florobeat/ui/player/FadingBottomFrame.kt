/*
 * Builds the gradient mask once and rebuilds it during drawing only after the setter or a size
 * change clears it, or after the height changes. Children draw into an offscreen layer, and a full
 * rect drawn with the mask paint then scales their alpha.
 */
package com.dorvavik.florobeat.ui.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.widget.FrameLayout

/**
 * Frame that fades the bottom `fadeFraction` of its drawn children to transparent by masking
 * them with a vertical gradient in PorterDuff DST_IN.
 */
private class FadingBottomFrame(context: Context) : FrameLayout(context) {
    var fadeFraction = 0f
        set(value) {
            val clamped = value.coerceIn(0f, 1f)
            // Equal values keep the cached gradient and skip a redraw.
            if (clamped == field) return
            field = clamped
            gradient = null
            invalidate()
        }

    private val maskPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    private var gradient: LinearGradient? = null
    private var gradientHeight = 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        gradient = null
    }

    override fun dispatchDraw(canvas: Canvas) {
        val fraction = fadeFraction
        // Near-zero fades and an unmeasured frame skip the offscreen layer and draw directly.
        if (fraction <= 0.001f || height == 0) {
            super.dispatchDraw(canvas)
            return
        }
        var shader = gradient
        if (shader == null || gradientHeight != height) {
            // The gradient is opaque from the fade start down to the bottom. For example, a height
            // of 400 and a fraction of 0.25 fade from y=300 to y=400, and CLAMP keeps everything
            // above 300 opaque.
            shader = LinearGradient(
                0f,
                height * (1f - fraction),
                0f,
                height.toFloat(),
                Color.BLACK,
                Color.TRANSPARENT,
                Shader.TileMode.CLAMP,
            )
            gradient = shader
            gradientHeight = height
        }
        maskPaint.shader = shader
        // DST_IN must act only on the children's pixels, so they are isolated in a layer first.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
        canvas.restoreToCount(layer)
    }
}
