// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served). No face model
// here: the bounding box of the frame's bright luma pixels is taken as the one face, turned upright
// by the image's rotation; a frame without bright pixels has none.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    private const val BRIGHT_LUMA = 128

    /**
     * The options are ignored here, where ML Kit's client honours them, such as the minimum face
     * size.
     */
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = BrightRegionDetector()

    private class BrightRegionDetector : FaceDetector {
        @Volatile private var closed = false

        override fun getOptionalFeatures() = arrayOf(Feature("face_detection", 1L))

        override fun close() {
            closed = true
        }

        override fun process(image: InputImage): Task<List<Face>> {
            if (closed) {
                return Tasks.forException(IllegalStateException("This detector is already closed"))
            }
            // An image built from a bitmap or a byte array gives no face here, though ML Kit
            // detects faces in those too.
            val mediaImage = image.mediaImage ?: return Tasks.forResult(emptyList())
            val luma = mediaImage.planes[0]
            val buffer = luma.buffer
            val width = mediaImage.width
            val height = mediaImage.height
            var left = width
            var top = height
            var right = -1
            var bottom = -1
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val value = buffer.get(y * luma.rowStride + x * luma.pixelStride).toInt() and 0xff
                    if (value >= BRIGHT_LUMA) {
                        left = minOf(left, x)
                        top = minOf(top, y)
                        right = maxOf(right, x + 1)
                        bottom = maxOf(bottom, y + 1)
                    }
                }
            }
            if (right < 0) {
                return Tasks.forResult(emptyList())
            }
            val box = when (image.rotationDegrees) {
                90 -> Rect(height - bottom, left, height - top, right)
                180 -> Rect(width - right, height - bottom, width - left, height - top)
                270 -> Rect(top, width - right, bottom, width - left)
                else -> Rect(left, top, right, bottom)
            }
            return Tasks.forResult(listOf(Face(box)))
        }
    }
}
