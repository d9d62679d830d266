// Stand-in for the PageIndicatorView library's view: a row of dots with the selected page filled.
package com.rd

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var count = 0
        set(value) { field = value; invalidate() }

    var selection = 0
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        val radius = height / 2f
        for (i in 0 until maxOf(count, selection + 1)) {
            paint.color = if (i == selection) Color.DKGRAY else Color.LTGRAY
            canvas.drawCircle(radius + i * radius * 3, radius, radius, paint)
        }
    }
}
