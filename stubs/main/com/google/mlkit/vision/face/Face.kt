// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): a detected
// face, its box in the upright image's pixels; no tracking id and no head angles.
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face internal constructor(val boundingBox: Rect) {
    /**
     * Null even when the options enable tracking, where ML Kit gives each tracked face an id.
     */
    val trackingId: Int? = null
    val headEulerAngleX = 0f
    val headEulerAngleY = 0f
    val headEulerAngleZ = 0f
}
