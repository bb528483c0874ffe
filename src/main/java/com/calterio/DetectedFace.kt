package com.calterio

/**
 * A face found by FaceAnalyzer, its box given as fractions of the preview view.
 */
data class DetectedFace(
    val trackingId: Int,
    val yaw: Double,
    val pitch: Double,
    val roll: Float,
    val leftPct: Float,
    val topPct: Float,
    val widthPct: Float,
    val heightPct: Double,
)
