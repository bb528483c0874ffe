// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): the options
// FaceAnalyzer sets. The stand-in detector reads none of them.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        /**
         * Each setter drops its argument, where ML Kit's builder keeps it in the built options.
         */
        fun setLandmarkMode(landmarkMode: Int) = this

        fun setClassificationMode(classificationMode: Int) = this

        fun setPerformanceMode(performanceMode: Int) = this

        fun setMinFaceSize(minFaceSize: Float) = this

        fun enableTracking() = this

        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val LANDMARK_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val PERFORMANCE_MODE_FAST = 1
    }
}
