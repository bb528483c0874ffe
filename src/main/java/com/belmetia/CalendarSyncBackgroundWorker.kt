/*
 * Runs as a WorkManager job that launches the headless JS calendar sync and turns the outcome into
 * success or retry. doWork registers a fresh launch id, builds the service intent and starts
 * CalendarSyncHeadlessTaskService. It then waits for the service to report under that id through
 * RequestCompletionRegistry. If Android refuses a background service start, the same JS task is
 * started inside the React instance instead, and the worker blocks on a latch until the UI thread
 * has tried. The id, intent and start steps are open members, so a subclass can replace them.
 */
package com.belmetia

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.calendarsync.AppLogFileWriter
import app.calendarsync.CalendarSyncHeadlessLauncher
import app.calendarsync.NativeLogger
import app.calendarsync.RequestCompletionRegistry
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

open class CalendarSyncBackgroundWorker(
  appContext: Context,
  params: WorkerParameters,
) : Worker(appContext, params) {
  /**
   * The trigger comes from the work's input data, or "workmanager" when none was set; debugBuild
   * is fixed to false.
   */
  internal open fun buildLaunchIntent(launchRequestId: String): Intent {
    return CalendarSyncHeadlessLauncher.createLaunchIntent(
      applicationPackageName = applicationContext.packageName,
      trigger = inputData.getString("trigger") ?: "workmanager",
      launchRequestId = launchRequestId,
      debugBuild = false,
    )
  }

  internal open fun createLaunchRequestId(): String = UUID.randomUUID().toString()

  /**
   * runCatching turns any exception while reading the extra into "unknown", the same value used
   * when the extra is absent.
   */
  internal open fun resolveTrigger(serviceIntent: Intent): String {
    return runCatching { serviceIntent.getStringExtra("trigger") }
      .getOrNull()
      ?: "unknown"
  }

  internal open fun startHeadlessService(serviceIntent: Intent) {
    CalendarSyncHeadlessLauncher.getServiceStarter().start(applicationContext, serviceIntent)
  }

  /**
   * Returns true only when startTask ran without throwing; false if the application is not a
   * ReactApplication, if the start threw, or if the worker claimed the start first after its wait.
   */
  internal open fun startHeadlessTaskDirectly(serviceIntent: Intent): Boolean {
    val reactApplication = applicationContext.applicationContext as? ReactApplication ?: return false
    val reactInstanceManager = reactApplication.reactNativeHost.reactInstanceManager
    // A missing extras bundle becomes an empty one, so the task still receives an argument map.
    val extras = serviceIntent.extras ?: Bundle()
    val trigger = resolveTrigger(serviceIntent)
    val launchRequestId = serviceIntent.getStringExtra("launchRequestId") ?: "unknown"
    // Same task name as the service, with a 300000 ms timeout equal to the service's 5 * 60 *
    // 1000; the last argument lets the task run while the app is in the foreground.
    val taskConfig = HeadlessJsTaskConfig(
      "CalendarSyncDailyRefreshTask",
      Arguments.fromBundle(extras),
      300000L,
      true,
    )

    // Set only by runTaskAndSignal after startTask returns; read by the worker thread after the
    // latch.
    val hasStartedTask = AtomicBoolean(false)
    // Claimed once: by the posted start, or by the worker when its 10 s wait is over.
    val startClaimed = AtomicBoolean(false)
    // Counted down once, in runTaskAndSignal's finally, whether the start succeeded or failed.
    val startSignal = CountDownLatch(1)

    // The task context is looked up on the calling thread, but the start runs on the UI thread and
    // only if the compareAndSet wins, so nothing starts once the worker has claimed the slot.
    fun startTaskOnUiThread(reactContext: ReactContext) {
      val taskContext = HeadlessJsTaskContext.getInstance(reactContext)
      UiThreadUtil.runOnUiThread {
        if (startClaimed.compareAndSet(false, true)) {
          runTaskAndSignal(taskContext, taskConfig, hasStartedTask, launchRequestId, trigger, startSignal)
        }
      }
    }

    val listener = object : ReactInstanceEventListener {
      override fun onReactContextInitialized(context: ReactContext) {
        startTaskOnUiThread(context)
        // Removing the listener after its first callback keeps a later context initialization from
        // starting the task again.
        reactInstanceManager.removeReactInstanceEventListener(this)
      }
    }

    // The wake lock is taken before the React context is created, so the device stays awake while
    // JS boots. No service runs here to release it: it lapses after the wait and the task's timeout.
    val wakeLock = (applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService::class.java.canonicalName)
    // 10000 + 300000 = 310000 ms in total.
    wakeLock.acquire(10_000L + 300_000L)

    // With a live context the task is posted at once; otherwise context creation starts and the
    // listener posts the task when it is initialized.
    val currentContext = reactInstanceManager.currentReactContext
    if (currentContext != null) {
      startTaskOnUiThread(currentContext)
    } else {
      // React Native's instance manager is confined to the UI thread.
      UiThreadUtil.runOnUiThread {
        reactInstanceManager.addReactInstanceEventListener(listener)
        reactInstanceManager.createReactContextInBackground()
      }
    }

    // After 10 s the worker claims the start, so a later start no longer runs beside the retry;
    // a start already claimed is waited for.
    if (!startSignal.await(10_000, TimeUnit.MILLISECONDS) && !startClaimed.compareAndSet(false, true)) {
      startSignal.await()
    }
    // When the task started, the lock stays held for it; it is released here only when nothing
    // started.
    if (!hasStartedTask.get()) wakeLock.release()
    return hasStartedTask.get()
  }

  /**
   * The id is registered with the registry before the service starts, so the service's
   * completeRequest() can be matched to it. removeRequest() in finally always unregisters it.
   */
  override fun doWork(): Result {
    // A new random id per run, so each attempt, retries included, gets its own registry entry.
    val launchRequestId = createLaunchRequestId()
    val pendingLaunch = RequestCompletionRegistry.createRequest(launchRequestId)

    return try {
      val launchIntent = buildLaunchIntent(launchRequestId)
      val trigger = resolveTrigger(launchIntent)
      NativeLogger.logInfo(
        "CalendarSyncBgWorker",
        "Starting headless calendar sync service; launchRequestId=$launchRequestId trigger=$trigger",
      )
      AppLogFileWriter.appendLog(
        applicationContext,
        "CalendarSyncBgWorker",
        "Starting headless calendar sync service; launchRequestId=$launchRequestId trigger=$trigger isDebugBuild=false",
      )

      // didStart is what pendingLaunch.await gives within 10 s on the service path, or the Boolean
      // from the direct start on the fallback path.
      val didStart = try {
        startHeadlessService(launchIntent)
        pendingLaunch.await(10_000L)
      } catch (error: IllegalStateException) {
        val message = error.message.orEmpty()
        // The fallback is chosen only by this message text; any other IllegalStateException,
        // including one with no message, is rethrown to the outer catch.
        val backgroundRestrictionMessage = message.contains("Not allowed to start service")
        if (!backgroundRestrictionMessage) {
          throw error
        }

        NativeLogger.logWarning(
          "CalendarSyncBgWorker",
          "Headless service start blocked by background restrictions; falling back to direct headless task start; launchRequestId=$launchRequestId trigger=$trigger",
          error,
        )
        AppLogFileWriter.appendLog(
          applicationContext,
          "CalendarSyncBgWorker",
          "Headless service start blocked by background restrictions; using direct task fallback; launchRequestId=$launchRequestId trigger=$trigger",
        )
        startHeadlessTaskDirectly(launchIntent)
      }

      NativeLogger.logInfo(
        "CalendarSyncBgWorker",
        "Headless calendar sync launch completed; launchRequestId=$launchRequestId trigger=$trigger didStart=$didStart",
      )
      AppLogFileWriter.appendLog(
        applicationContext,
        "CalendarSyncBgWorker",
        "Headless calendar sync launch completed; launchRequestId=$launchRequestId trigger=$trigger didStart=$didStart",
      )

      when (didStart) {
        true -> Result.success()
        // A null result is handled like false, as a launch that timed out or failed.
        false, null -> {
          NativeLogger.logInfo(
            "CalendarSyncBgWorker",
            "Headless calendar sync launch timed out or failed; scheduling retry; launchRequestId=$launchRequestId trigger=$trigger",
          )
          AppLogFileWriter.appendLog(
            applicationContext,
            "CalendarSyncBgWorker",
            "Headless calendar sync launch timed out or failed; scheduling retry; launchRequestId=$launchRequestId trigger=$trigger",
          )
          Result.retry()
        }
      }
    } catch (error: Exception) {
      // Any exception, whether from intent building, logging or a rethrown start error, also ends
      // in retry rather than failure.
      NativeLogger.logError(
        "CalendarSyncBgWorker",
        "Headless calendar sync worker crashed; launchRequestId=$launchRequestId",
        error,
      )
      AppLogFileWriter.appendLog(
        applicationContext,
        "CalendarSyncBgWorker",
        "Headless calendar sync worker crashed; launchRequestId=$launchRequestId error=${error.message}",
      )
      Result.retry()
    } finally {
      RequestCompletionRegistry.removeRequest(launchRequestId)
    }
  }

  /**
   * Runs on the UI thread only after winning the start claim. Only IllegalStateException is caught
   * and logged; the finally releases the waiting worker in every case.
   */
  private fun runTaskAndSignal(
    taskContext: HeadlessJsTaskContext,
    taskConfig: HeadlessJsTaskConfig,
    hasStartedTask: AtomicBoolean,
    launchRequestId: String,
    trigger: String,
    startSignal: CountDownLatch,
  ) {
    try {
      taskContext.startTask(taskConfig)
      hasStartedTask.set(true)
    } catch (error: IllegalStateException) {
      NativeLogger.logWarning(
        "CalendarSyncBgWorker",
        "Direct headless task start failed; launchRequestId=$launchRequestId trigger=$trigger",
        error,
      )
      AppLogFileWriter.appendLog(
        applicationContext,
        "CalendarSyncBgWorker",
        "Direct headless task start failed; launchRequestId=$launchRequestId trigger=$trigger error=${error.message}",
      )
    } finally {
      startSignal.countDown()
    }
  }
}
