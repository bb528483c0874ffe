/*
 * Tests FaceAnalyzer under Robolectric shadows for Play services and module install. Install
 * progress arrives as ordered status strings. Faces found in hand-built 640x480 frames come back
 * as boxes relative to the preview, and frames are dropped by a minimum interval or after stop.
 * FaceOverlayView must draw the boxes and clear them a second after the latest update.
 */
package com.calterio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.media.Image
import android.os.Looper
import android.view.WindowManager
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import app.stubs.ShadowGooglePlayServicesUtilLight
import app.stubs.ShadowModuleInstall
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FaceAnalyzerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val previewView = PreviewView(app)
  private val statuses = mutableListOf<String>()
  private val faces = mutableListOf<DetectedFace>()

  /** A camera frame: a 640x480 luma plane, dark but for a bright box at (160, 120)-(320, 240). */
  private class Frame(private val rotation: Int) : Image() {
    var closed = false
    // Byte i is pixel (i % 640, i / 640); a byte of -1 is luma 255 for the box, 16 elsewhere.
    private val luma = ByteBuffer.wrap(ByteArray(640 * 480) { i -> if (i % 640 in 160 until 320 && i / 640 in 120 until 240) -1 else 16 })
    // The same plane object is returned as Y, U and V.
    private val plane = object : Plane() {
      override fun getRowStride() = 640
      override fun getPixelStride() = 1
      override fun getBuffer(): ByteBuffer = luma
    }
    override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
    override fun getWidth() = 640
    override fun getHeight() = 480
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = arrayOf(plane, plane, plane)
    override fun close() {
      closed = true
    }

    // Answers only the calls the analyzer makes; any other method throws, and every ImageInfo
    // method returns the rotation.
    fun proxy(): ImageProxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
      when (method.name) {
        "getImage" -> this
        "getWidth" -> 640
        "getHeight" -> 480
        "getImageInfo" -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, _, _ -> rotation }
        "close" -> close()
        else -> throw UnsupportedOperationException(method.name)
      }
    } as ImageProxy
  }

  private fun analyzer(minIntervalMillis: Long = 0) =
    FaceAnalyzer(minIntervalMillis, app, previewView, { statuses += it }, { faces += it }).also { idle() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun analyze(analyzer: FaceAnalyzer, rotation: Int = 0) = Frame(rotation).also { analyzer.analyze(it.proxy()) }

  @Test
  fun reportsEachInstallOutcomeInOrder() {
    // Each case sets what the shadow client reports for availability and prior install, the
    // install updates sent afterwards, and the statuses expected in order.
    data class Case(val available: Boolean?, val installed: Boolean?, val states: List<Int>, val expected: List<String>)
    for (case in listOf(
      Case(true, false, emptyList(), listOf("ready")),
      Case(false, false, listOf(InstallState.STATE_DOWNLOADING, InstallState.STATE_INSTALLING, InstallState.STATE_COMPLETED), listOf("pending", "downloading", "installing", "ready")),
      Case(null, false, listOf(InstallState.STATE_FAILED), listOf("pending", "failed")),
      Case(false, false, listOf(InstallState.STATE_CANCELED), listOf("pending", "failed")),
      Case(false, true, emptyList(), listOf("pending", "ready")),
      Case(false, null, emptyList(), listOf("pending", "failed")),
    )) {
      ShadowModuleInstall.reset()
      val client = ShadowModuleInstall.client
      client.modulesAvailable = case.available
      client.alreadyInstalled = case.installed
      statuses.clear()
      analyzer()
      case.states.forEach(client::sendInstallState)
      assertEquals(case.toString(), case.expected, statuses)
      /**
       * The install listener is unregistered exactly once, unless the module was available from
       * the start.
       */
      assertEquals(case.toString(), if (case.available == true) 0 else 1, client.unregisterCalls)
    }

    // With Play services missing, the analyzer reports unavailable and closes the frame it is
    // given.
    ShadowGooglePlayServicesUtilLight.status = ConnectionResult.SERVICE_MISSING
    statuses.clear()
    val frame = analyze(analyzer())
    assertEquals(listOf("unavailable"), statuses)
    assertTrue(frame.closed)
  }

  @Test
  fun mapsTheDetectedBoxIntoThePreviewAndThrottlesFrames() {
    ShadowModuleInstall.client.modulesAvailable = true
    val analyzer = analyzer()
    analyze(analyzer)
    idle()
    assertEquals(emptyList<DetectedFace>(), faces)

    previewView.layout(0, 0, 320, 240)
    val upright = analyze(analyzer)
    // The frame stays open while detection runs and is closed once the result has been handled on
    // the main looper.
    assertFalse(upright.closed)
    idle()
    assertTrue(upright.closed)
    analyze(analyzer, rotation = 90)
    idle()
    // Faces without tracking get distinct negative ids, one per frame here.
    assertEquals(listOf(-1, -2), faces.map { it.trackingId })
    val boxes = faces.map { listOf(it.leftPct.toDouble(), it.topPct.toDouble(), it.widthPct.toDouble(), it.heightPct) }
    // Upright, the box (160,120)-(320,240) scales by 0.5 into the 320x240 preview: 80/320 = 0.25
    // for left and width, 60/240 = 0.25 for top and height. At 90 degrees the frame reads as
    // 480x640 with the box at x 240-360, y 160-320. It is scaled by 2/3 to fill 320 wide, with
    // 93.3 px cut above and below. That gives left 160/320 = 0.5, top 13.3/240 = 1/18, width 0.25
    // and height 106.7/240 = 4/9.
    val expected = listOf(listOf(0.25, 0.25, 0.25, 0.25), listOf(0.5, 1.0 / 18, 0.25, 4.0 / 9))
    for ((box, want) in boxes.zip(expected)) {
      for ((value, wanted) in box.zip(want)) assertEquals(wanted, value, 1e-4)
    }

    analyzer.setMinIntervalMillis(60_000)
    val throttled = analyze(analyzer)
    // A 60 s minimum interval right after the last frame drops this one at once: it is closed
    // before any idle and adds no face.
    assertTrue(throttled.closed)
    idle()
    assertEquals(2, faces.size)
  }

  @Test
  fun stopClosesTheDetectorAndOneThatArrivesLater() {
    ShadowModuleInstall.client.modulesAvailable = true
    previewView.layout(0, 0, 320, 240)
    val ready = analyzer()
    ready.stop()
    assertTrue(analyze(ready).closed)

    ShadowModuleInstall.reset()
    val pending = analyzer()
    pending.stop()
    // The install finishes only after stop; the detector made then must be closed too, so frames
    // are still dropped.
    ShadowModuleInstall.client.sendInstallState(InstallState.STATE_COMPLETED)
    assertTrue(analyze(pending).closed)
    idle()
    assertEquals(emptyList<DetectedFace>(), faces)
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  fun overlayDrawsTheBoxesAndClearsThemASecondLater() {
    val overlay = FaceOverlayView(app)
    app.getSystemService(WindowManager::class.java)!!.addView(overlay, WindowManager.LayoutParams())
    idle()
    overlay.setRectBounds(listOf(RectF(10f, 20f, 30f, 40f)))
    fun drawn() = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
    val green = app.getColor(android.R.color.holo_green_light)
    // A 5 px stroke on the box's edge at x = 10: from 7.5 to 12.5; the inside stays empty.
    assertEquals(listOf(green, green, Color.TRANSPARENT), listOf(8, 11, 20).map { drawn().getPixel(it, 30) })

    // 600 ms into the first update's second, a new update restarts the count.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    // A later update counts its second anew; the first call's clear does not remove its boxes.
    overlay.setRectBounds(listOf(RectF(10f, 20f, 30f, 40f)))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
    assertEquals(green, drawn().getPixel(8, 30))
    // At 1000 ms after the second update, 1600 ms after the first, the box is gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(Color.TRANSPARENT, drawn().getPixel(8, 30))
  }
}
