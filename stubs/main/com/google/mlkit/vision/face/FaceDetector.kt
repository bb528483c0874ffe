// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served): the detector
// FaceAnalyzer runs, and hands to Play services' module install as an OptionalModuleApi.
package com.google.mlkit.vision.face

import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface FaceDetector : OptionalModuleApi, Closeable {
    fun process(image: InputImage): Task<List<Face>>
}
