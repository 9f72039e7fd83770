/*
 * Draws a rounded bubble with a downward arrow behind a FrameLayout's child. Colour, radius and
 * arrow-position setters only redraw. Border width and arrow height also reset the padding, so the
 * child stays inside the border and above the arrow. onDraw builds one path of body plus arrow and
 * fills it twice: first in the border colour, then shrunk inward in the bubble colour.
 */
package com.syvonix.mop.plugins.maps.widget.bubblelayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A rounded bubble, with an optional border, behind its child, and an arrow under it pointing
 * down. The arrow sits at arrowPosition px from the left edge, its tip arrowHeight px below.
 */
class BubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    private var bubbleColor = Color.WHITE
    private var borderColor = Color.WHITE
    private var borderWidth = 0f
    private var borderRadius = 0
    private var arrowHeight = 0f
    /**
     * A negative position, the default, centres the arrow.
     */
    private var arrowPosition = -1f

    /**
     * The arrow base is 12 dp, converted to px once at construction.
     */
    val arrowWidth = 12 * context.resources.displayMetrics.density

    init {
        // A FrameLayout normally skips onDraw, so the bubble would never be painted without this.
        setWillNotDraw(false)
    }

    fun setBubbleColor(color: Int) {
        bubbleColor = color
        invalidate()
    }

    fun setBorderWidth(width: Float) {
        borderWidth = width
        updatePadding()
    }

    fun setBorderColor(color: Int) {
        borderColor = color
        invalidate()
    }

    fun setBorderRadius(radius: Int) {
        borderRadius = radius
        invalidate()
    }

    fun setArrowHeight(height: Float) {
        arrowHeight = height
        updatePadding()
    }

    fun setArrowPosition(position: Float) {
        arrowPosition = position
        invalidate()
    }

    private fun updatePadding() {
        val b = borderWidth.toInt()
        // The bottom padding adds the arrow height so the child ends above the arrow; a border of
        // 2.5 and an arrow of 10 give padding 2, 2, 2, 12 after truncation.
        setPadding(b, b, b, b + arrowHeight.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val body = RectF(0f, 0f, width.toFloat(), height - arrowHeight)
        // A set position is clamped so the whole arrow base fits in the width; in a 100 px view
        // with a 12 px base, 3 becomes 6 and 99 becomes 94.
        val tipX = if (arrowPosition < 0) width / 2f else arrowPosition.coerceIn(arrowWidth / 2, width - arrowWidth / 2)
        path.reset()
        path.addRoundRect(body, borderRadius.toFloat(), borderRadius.toFloat(), Path.Direction.CW)
        path.moveTo(tipX - arrowWidth / 2, body.bottom)
        path.lineTo(tipX, height.toFloat())
        path.lineTo(tipX + arrowWidth / 2, body.bottom)
        path.close()
        if (borderWidth > 0) {
            paint.style = Paint.Style.FILL
            paint.color = borderColor
            canvas.drawPath(path, paint)
            canvas.save()
            // Shrinking the second fill about the centre by twice the border width leaves a rim of
            // about borderWidth of border colour on each side; save and restore keep this scale
            // off later drawing.
            canvas.scale((width - 2 * borderWidth) / width, (height - 2 * borderWidth) / height, width / 2f, height / 2f)
        }
        paint.style = Paint.Style.FILL
        paint.color = bubbleColor
        canvas.drawPath(path, paint)
        if (borderWidth > 0) {
            canvas.restore()
        }
        super.onDraw(canvas)
    }
}
