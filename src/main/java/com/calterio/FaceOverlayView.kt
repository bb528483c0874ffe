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
    private val clearRectBounds = Runnable {
        this.rectBounds.clear()
        invalidate()
    }

    fun setRectBounds(rectBounds: List<RectF>){
        // The list is copied, so the caller can change its own list afterwards.
        this.rectBounds.clear()
        this.rectBounds.addAll(rectBounds)
        invalidate()
        // Every call restarts the clear after 1000 ms, so an earlier call's timer can't remove
        // boxes set later.
        removeCallbacks(clearRectBounds)
        postDelayed(clearRectBounds, 1000)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (rect in rectBounds) {
            canvas.drawRect(rect, paint)
        }
    }
}
