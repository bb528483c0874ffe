/*
 * Runs CalendarSyncBackgroundWorker and CalendarSyncHeadlessTaskService under Robolectric and
 * checks how a launch meets its report through RequestCompletionRegistry. The worker starts the
 * service with a launchRequestId, succeeds once the service reports, retries after ten silent
 * seconds, and starts the headless task itself only when a background start is refused.
 * Service-side tests check the foreground notification, the task started and the failure report
 * when there is no React host.
 */
package com.belmetia

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import app.calendarsync.RequestCompletionRegistry
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BackgroundRefreshTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  /** Runs doWork on a worker thread while this (main) thread runs what it posts and calls onMain. */
  private fun runWorker(context: Context, onMain: () -> Unit = {}): ListenableWorker.Result {
    // doWork blocks until the service reports, but the service only runs when this thread drives
    // the main looper, so the worker needs its own thread.
    val executor = Executors.newSingleThreadExecutor()
    val worker = TestWorkerBuilder.from(context, CalendarSyncBackgroundWorker::class.java, executor).build()
    val result = executor.submit<ListenableWorker.Result> { worker.doWork() }
    // Every 5 ms until doWork returns: let the test start what the worker requested, then run
    // whatever was posted.
    while (!result.isDone) {
      onMain()
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    executor.shutdown()
    return result.get()
  }

  /** The tasks React Native's HeadlessJsTaskContext started: key, data, timeout, allowed in foreground. */
  private fun startedTasks(): List<List<Any?>> {
    val reactContext = app.reactNativeHost.reactInstanceManager.currentReactContext ?: return emptyList()
    // Active task configs keyed by task id; only their values are used.
    val configs = ReflectionHelpers.getField<Map<Int, HeadlessJsTaskConfig>>(
      HeadlessJsTaskContext.getInstance(reactContext),
      "mActiveTaskConfigs",
    )
    return configs.values.map { config ->
      val field = { name: String -> ReflectionHelpers.getField<Any?>(config, name) }
      // The ReadableMap becomes a HashMap so whole rows compare equal to plain Kotlin maps.
      listOf(field("mTaskKey"), (field("mData") as ReadableMap).toHashMap(), field("mTimeout"), field("mAllowedInForeground"))
    }
  }

  /**
   * startService always throws with the given message, so each test picks the refusal the worker
   * sees.
   */
  private fun refusingContext(message: String) = object : ContextWrapper(app) {
    override fun startService(service: Intent): ComponentName = throw IllegalStateException(message)
  }

  @Test
  fun workerSucceedsWhenTheServiceItStartedReportsBack() {
    var started: Intent? = null
    // Robolectric only records startService, so the first requested intent is run through the real
    // service by hand, with startId 1 as the log line below expects.
    val result = runWorker(app) {
      if (started == null) {
        started = shadowOf(app).nextStartedService?.also {
          Robolectric.buildService(CalendarSyncHeadlessTaskService::class.java, it).create().startCommand(0, 1)
        }
      }
    }

    assertEquals(ListenableWorker.Result.success(), result)
    val intent = started!!
    assertEquals(ComponentName(app, CalendarSyncHeadlessTaskService::class.java), intent.component)
    assertEquals("workmanager", intent.getStringExtra("trigger"))
    assertFalse(intent.getBooleanExtra("isDebugBuild", true))
    val launchRequestId = intent.getStringExtra("launchRequestId")!!
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(listOf("CalendarSyncDailyRefreshTask"), startedTasks().map { it[0] })
    val log = File(app.filesDir, "app-logs.txt").readText()
    for (line in listOf(
      "CalendarSyncBgWorker: Starting headless calendar sync service; launchRequestId=$launchRequestId trigger=workmanager isDebugBuild=false",
      "CalendarSyncHeadlessSvc: onStartCommand received; startId=1 trigger=workmanager launchRequestId=$launchRequestId",
      "CalendarSyncBgWorker: Headless calendar sync launch completed; launchRequestId=$launchRequestId trigger=workmanager didStart=true",
    )) {
      // Each line must follow a [NATIVE] prefix and a bracketed timestamp; the line itself is
      // matched literally.
      assertTrue(line, Regex("""\[NATIVE] \[[^]]+] """ + Regex.escape(line)).containsMatchIn(log))
    }
  }

  @Test
  fun workerRetriesWhenNoServiceReportsWithinTenSeconds() {
    val startedAt = System.nanoTime()
    assertEquals(ListenableWorker.Result.retry(), runWorker(app))
    // The elapsed time shows the worker really waited its ten seconds, and the service was still
    // requested.
    assertTrue(System.nanoTime() - startedAt >= 10_000_000_000L)
    assertNotNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun workerStartsTheTaskItselfOnlyWhenBackgroundStartsAreRefused() {
    // Clears the service's static wake lock so the null check below reflects only this test.
    ReflectionHelpers.setStaticField(HeadlessJsTaskService::class.java, "sWakeLock", null)
    // A refusal with any other message counts as failure: retry, and no task starts.
    assertEquals(ListenableWorker.Result.retry(), runWorker(refusingContext("Service is not ready")))
    assertEquals(emptyList<Any>(), startedTasks())

    val refused = refusingContext("Not allowed to start service Intent { }: app is in background")
    // The background-start refusal makes the worker start the task itself and succeed.
    assertEquals(ListenableWorker.Result.success(), runWorker(refused))
    val (key, data, timeout, allowedInForeground) = startedTasks().single()
    // The timeout of 300 000 ms is five minutes, and the task may run with the app in the
    // foreground.
    assertEquals(listOf("CalendarSyncDailyRefreshTask", 300_000L, true), listOf(key, timeout, allowedInForeground))
    assertEquals("workmanager", (data as Map<*, *>)["trigger"])

    // No service runs to release a wake lock: none is left to the service, the worker's lapses.
    assertNull(ReflectionHelpers.getStaticField(HeadlessJsTaskService::class.java, "sWakeLock"))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // 311 s is past the task's 300 s timeout; by then the worker's lock must be released.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(311))
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun serviceGoesForegroundStartsTheTaskAndReportsItsLaunch() {
    // Registered before the service starts, as the worker would, so the service's report reaches
    // this pending launch.
    val pending = RequestCompletionRegistry.createRequest("launch-1")
    val intent = Intent(app, CalendarSyncHeadlessTaskService::class.java)
      .putExtra("trigger", "test").putExtra("launchRequestId", "launch-1")
    val controller = Robolectric.buildService(CalendarSyncHeadlessTaskService::class.java, intent).create()
    controller.startCommand(0, 1)
    shadowOf(Looper.getMainLooper()).idle()

    assertEquals(true, pending.await(0))
    val service = shadowOf(controller.get())
    assertEquals(41021, service.lastForegroundNotificationId)
    val notification = service.lastForegroundNotification
    assertEquals("calendar_sync_background", notification.channelId)
    assertEquals(app.getString(R.string.calendar_sync_title), notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(R.drawable.ic_calendar_sync, notification.smallIcon.resId)
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("calendar_sync_background")
    // This channel is low importance, unlike the app's default channel.
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    val data = mapOf("trigger" to "test", "launchRequestId" to "launch-1")
    assertEquals(listOf(listOf("CalendarSyncDailyRefreshTask", data, 300_000L, true)), startedTasks())

    controller.destroy()
    assertTrue(service.isForegroundStopped && service.notificationShouldRemoved)
  }

  @Test
  fun serviceReportsFailureAndStopsWhenTheAppHasNoReactHost() {
    val pending = RequestCompletionRegistry.createRequest("launch-2")
    val intent = Intent().putExtra("launchRequestId", "launch-2")
    val controller = Robolectric.buildService(CalendarSyncHeadlessTaskService::class.java, intent).create()
    // A plain Application has no React host; putting it into the service's mApplication field sets
    // up the failure case.
    ReflectionHelpers.setField(controller.get(), "mApplication", Application())

    controller.startCommand(0, 7)

    assertEquals(false, pending.await(0))
    // startId 7 differs from the 1 used elsewhere, so stopSelfId proves the service stopped with
    // the id it was given.
    assertEquals(7, shadowOf(controller.get()).stopSelfId)
  }
}
