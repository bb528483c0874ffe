/*
 * Runs MLKit face detection on CameraX analysis frames and reports each face's box as fractions of
 * the preview view's size. Construction starts a Play Services check and a module install; install
 * callbacks report short text statuses and, on success, publish the detector that processImage
 * needs. analyze hands each frame to processImage, which throttles and starts detection; the
 * success listener converts faces through notifyFaceDetected, and analyze closes the frame when
 * the task completes. stop closes the detector and unregisters the install listener, and the
 * stopped flag makes any detector delivered afterwards close itself.
 */
package com.calterio

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.math.max

/**
 * CameraX image-analysis use case that detects faces on the preview
 * stream using MLKit Face Detection. Detected faces are surfaced via
 * [onFaceDetected]; the state of the face module install is reported
 * through [onInstallStatus].
 *
 * Lifecycle:
 *   * the module check / install is started when the analyzer is created.
 *   * until the module lands the analyzer is an inert pass-through —
 *     frames are still closed but no faces are emitted.
 *   * once ready, [detector] is non-null and frames flow through.
 *
 * Frames arriving less than [minIntervalMillis] after the last analysed
 * frame are dropped.
 */
class FaceAnalyzer(
  @Volatile private var minIntervalMillis: Long,
  context: Context,
  private val previewView: PreviewView,
  private val onInstallStatus: (String) -> Unit,
  private val onFaceDetected: (List<DetectedFace>) -> Unit,
) : ImageAnalysis.Analyzer {
  /**
   * Written from Play Services callbacks and read by processImage, hence volatile; while null,
   * every frame is skipped.
   */
  @Volatile private var detector: FaceDetector? = null
  @Volatile private var stopped = false
  @Volatile private var installManager: ModuleInstallClient? = null
  @Volatile private var installListener: InstallStatusListener? = null
  /**
   * Wall-clock time of the last frame sent to the detector; the initial 0 lets the first frame
   * through.
   */
  private var lastAnalyzedAt = 0L
  /**
   * Faces without an MLKit tracking id get -1, -2 and so on; it is never reset, so each such id is
   * used once.
   */
  private var nextUnknownTrackingId = -1

  init {
    // The application context keeps the install client from holding on to an activity.
    installFaceModule(context.applicationContext)
  }

  fun setMinIntervalMillis(value: Long) {
    minIntervalMillis = value
  }

  override fun analyze(image: ImageProxy) {
    val task = processImage(image)
    // Skipped frames are closed at once so CameraX can keep delivering frames.
    if (task == null) {
      image.close()
      return
    }
    // InputImage wraps the frame's media image, so the frame stays open until detection succeeds
    // or fails.
    task.addOnCompleteListener { image.close() }
  }

  /**
   * Starts face detection on [image], or returns null when the frame is
   * skipped (no detector yet, no media image, or throttled).
   */
  fun processImage(image: ImageProxy): Task<List<Face>>? {
    val currentDetector = detector ?: return null
    val mediaImage = image.image ?: return null
    val now = System.currentTimeMillis()
    // With a 500 ms interval and the last frame at 1000, a frame at 1400 is dropped and one at
    // 1500 passes; dropped frames leave lastAnalyzedAt unchanged.
    if (now - lastAnalyzedAt < minIntervalMillis) {
      return null
    }
    lastAnalyzedAt = now

    val rotationDegrees = image.imageInfo.rotationDegrees
    val inputImage = InputImage.fromMediaImage(mediaImage, rotationDegrees)
    // At 90 or 270 degrees the upright image is the buffer turned on its side, so a 640x480 buffer
    // becomes 480x640.
    val analysisWidth = if (rotationDegrees == 90 || rotationDegrees == 270) {
      image.height
    } else {
      image.width
    }
    val analysisHeight = if (rotationDegrees == 90 || rotationDegrees == 270) {
      image.width
    } else {
      image.height
    }
    return currentDetector
      .process(inputImage)
      .addOnSuccessListener { faces ->
        notifyFaceDetected(faces, analysisWidth, analysisHeight)
      }
  }

  /**
   * May run while an install is still in flight; storeDetector then closes the late detector
   * instead of keeping it.
   */
  fun stop() {
    stopped = true
    clearInstallListener()
    detector?.close()
    detector = null
  }

  /**
   * Tracking gives faces ids that persist across frames; faces smaller than 0.15 of the image are
   * ignored.
   */
  private fun createDetector(): FaceDetector =
    FaceDetection.getClient(
      FaceDetectorOptions.Builder()
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setMinFaceSize(0.15f)
        .enableTracking()
        .build(),
    )

  private fun storeDetector(newDetector: FaceDetector) {
    if (stopped) {
      newDetector.close()
      return
    }
    detector = newDetector
  }

  private fun clearInstallListener() {
    // Clearing the field first means a second call returns early instead of unregistering twice.
    val listener = installListener ?: return
    installListener = null
    installManager?.unregisterListener(listener)
  }

  private fun notifyFaceDetected(
    faces: List<Face>,
    inputWidth: Int,
    inputHeight: Int,
  ) {
    val viewWidth = previewView.width.toFloat()
    val viewHeight = previewView.height.toFloat()
    // Before layout the view has no size, so these results are dropped.
    if (viewWidth <= 0f || viewHeight <= 0f) {
      return
    }
    val sourceWidth = inputWidth.toFloat().coerceAtLeast(1f)
    val sourceHeight = inputHeight.toFloat().coerceAtLeast(1f)
    // Centre-crop fill: a 480x640 source in a 1080x1920 view gives scales 2.25 and 3.0, so scale
    // is 3.0. The scaled width is 1440 and offsetX is -180, so a box at left 100 maps to
    // (300-180)/1080 ≈ 0.111.
    val scale = max(viewWidth / sourceWidth, viewHeight / sourceHeight)
    val offsetX = (viewWidth - sourceWidth * scale) / 2f
    val offsetY = (viewHeight - sourceHeight * scale) / 2f
    onFaceDetected(
      faces.map { face ->
        val rect = face.boundingBox
        val trackingId = face.trackingId ?: nextUnknownTrackingId--
        DetectedFace(
          trackingId = trackingId,
          yaw = face.headEulerAngleY.toDouble(),
          pitch = face.headEulerAngleX.toDouble(),
          roll = face.headEulerAngleZ,
          leftPct = (rect.left * scale + offsetX) / viewWidth,
          topPct = (rect.top * scale + offsetY) / viewHeight,
          widthPct = (rect.width() * scale) / viewWidth,
          heightPct = ((rect.height() * scale) / viewHeight).toDouble(),
        )
      },
    )
  }

  private fun installFaceModule(context: Context) {
    // The face module is delivered through Google Play Services.
    val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
    // Without Play Services no detector is created, so the analyzer stays inert.
    if (status != ConnectionResult.SUCCESS) {
      Log.w(
        TAG,
        "Google Play Services unavailable (status=$status); face detection disabled.",
      )
      onInstallStatus("unavailable")
      return
    }
    val newDetector = createDetector()
    val manager = ModuleInstall.getClient(context)
    // Kept so clearInstallListener can unregister through the same client.
    installManager = manager
    manager
      .areModulesAvailable(newDetector)
      .addOnSuccessListener { checkResult ->
        if (checkResult.areModulesAvailable()) {
          // Model already on device.
          storeDetector(newDetector)
          onInstallStatus("ready")
        } else {
          onInstallStatus("pending")
          registerInstallListener(manager, newDetector)
        }
      }.addOnFailureListener {
        // Fall back to an install request.
        onInstallStatus("pending")
        // A failed availability check is treated like a missing module.
        registerInstallListener(manager, newDetector)
      }
  }

  private fun registerInstallListener(
    manager: ModuleInstallClient,
    newDetector: FaceDetector,
  ) {
    val listener = InstallStatusListener { update ->
      when (update.installState) {
        ModuleInstallStatusUpdate.InstallState.STATE_DOWNLOADING -> onInstallStatus("downloading")
        ModuleInstallStatusUpdate.InstallState.STATE_INSTALLING -> onInstallStatus("installing")
        ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> {
          storeDetector(newDetector)
          onInstallStatus("ready")
          clearInstallListener()
        }
        ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
        ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> {
          // The detector field stays null after this, so the analyzer remains inert for its
          // lifetime.
          newDetector.close()
          Log.w(TAG, "MLKit face module install ended in state=${update.installState}")
          onInstallStatus("failed")
          clearInstallListener()
        }
      }
    }
    // Stored before the request goes out, so a terminal update or stop can unregister it.
    installListener = listener
    val request = ModuleInstallRequest.newBuilder().addApi(newDetector).setListener(listener).build()
    manager
      .installModules(request)
      .addOnSuccessListener { result ->
        // The module may already be installed.
        if (result.areModulesAlreadyInstalled()) {
          storeDetector(newDetector)
          onInstallStatus("ready")
          clearInstallListener()
        }
      }.addOnFailureListener { e ->
        newDetector.close()
        Log.w(TAG, "MLKit face module install request failed: ${e.message}")
        onInstallStatus("failed")
        clearInstallListener()
      }
  }

  companion object {
    private const val TAG = "FaceAnalyzer"
  }
}
