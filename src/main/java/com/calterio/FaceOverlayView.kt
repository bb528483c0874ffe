package com.calterio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat

class FaceOverlayView(context: Context) : View(context) {
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(context, android.R.color.holo_green_light)
        strokeWidth = 5f // Set the width of the bounding box lines
    }
    private val rectBounds = mutableListOf<RectF>()

    fun setRectBounds(rectBounds: List<RectF>){
        // The list is copied, so the caller can change its own list afterwards.
        this.rectBounds.clear()
        this.rectBounds.addAll(rectBounds)
        invalidate()
        // Every call posts its own clear after 1000 ms, and earlier clears stay queued, so a
        // previous call's timer can remove boxes set later.
        postDelayed({
            this.rectBounds.clear()
            invalidate()
        }, 1000)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (rect in rectBounds) {
            canvas.drawRect(rect, paint)
        }
    }
}
