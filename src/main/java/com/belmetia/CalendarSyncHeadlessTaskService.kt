/*
 * Runs as a foreground service that hands its intent to HeadlessJsTaskService to launch
 * CalendarSyncDailyRefreshTask, with the intent's extras as task data. onStartCommand first puts
 * the service in the foreground with a low-importance notification, then calls the base class,
 * which asks getTaskConfig for the task. The start mode the base class returns decides the flag
 * reported for the launch id. A thrown exception reports failure and stops that start.
 */
package com.belmetia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.calendarsync.AppIcons
import app.calendarsync.AppLogFileWriter
import app.calendarsync.AppStrings
import app.calendarsync.NativeLogger
import app.calendarsync.RequestCompletionRegistry
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Foreground headless service that runs CalendarSyncDailyRefreshTask. It reports each launch's
 * outcome to RequestCompletionRegistry by launchRequestId.
 */
class CalendarSyncHeadlessTaskService : HeadlessJsTaskService() {
  private fun startForegroundWithChannel() {
    // Below Android O no channel or foreground notification is set up; a missing
    // NotificationManager also skips the foreground step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // Creating a channel whose id already exists does not fail, so this can repeat on every start.
    manager.createNotificationChannel(
      NotificationChannel(
        "calendar_sync_background",
        getString(AppStrings.calendarSyncTitle),
        NotificationManager.IMPORTANCE_LOW
      )
    )
    val notification = NotificationCompat.Builder(this, "calendar_sync_background")
      .setSmallIcon(AppIcons.calendarSyncIcon)
      .setContentTitle(getString(AppStrings.calendarSyncTitle))
      .setContentText("Refreshing calendar tasks")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .build()
    // startForeground needs a nonzero id; a fixed id means repeated starts reuse the same
    // notification.
    startForeground(41021, notification)
  }

  /**
   * Called from the base onStartCommand; a null intent gives null log values and an empty argument
   * bundle. The timeout is 5 * 60 * 1000 = 300000 ms.
   */
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
    val trigger = intent?.getStringExtra("trigger")
    val launchRequestId = intent?.getStringExtra("launchRequestId")
    NativeLogger.logInfo(
      "CalendarSyncHeadlessSvc",
      "Creating HeadlessJsTaskConfig; taskName=CalendarSyncDailyRefreshTask trigger=$trigger launchRequestId=$launchRequestId",
    )
    AppLogFileWriter.appendLog(
      this,
      "CalendarSyncHeadlessSvc",
      "Creating HeadlessJsTaskConfig; taskName=CalendarSyncDailyRefreshTask trigger=$trigger launchRequestId=$launchRequestId",
    )
    return HeadlessJsTaskConfig(
      "CalendarSyncDailyRefreshTask",
      Arguments.fromBundle(intent?.extras ?: Bundle()),
      5 * 60 * 1000L,
      true,
    )
  }

  override fun onDestroy() {
    NativeLogger.logInfo("CalendarSyncHeadlessSvc", "Headless task service destroyed")
    AppLogFileWriter.appendLog(this, "CalendarSyncHeadlessSvc", "Headless task service destroyed")
    // Removes the ongoing notification before the base class tears the service down.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForegroundWithChannel()
    val launchRequestId = intent?.getStringExtra("launchRequestId")
    val trigger = intent?.getStringExtra("trigger")
    NativeLogger.logInfo(
      "CalendarSyncHeadlessSvc",
      "onStartCommand received; startId=$startId trigger=$trigger launchRequestId=$launchRequestId",
    )
    AppLogFileWriter.appendLog(
      this,
      "CalendarSyncHeadlessSvc",
      "onStartCommand received; startId=$startId trigger=$trigger launchRequestId=$launchRequestId",
    )

    return try {
      val result = super.onStartCommand(intent, flags, startId)
      NativeLogger.logInfo(
        "CalendarSyncHeadlessSvc",
        "onStartCommand dispatched to HeadlessJS; startId=$startId result=$result trigger=$trigger launchRequestId=$launchRequestId",
      )
      AppLogFileWriter.appendLog(
        this,
        "CalendarSyncHeadlessSvc",
        "onStartCommand dispatched to HeadlessJS; startId=$startId result=$result trigger=$trigger launchRequestId=$launchRequestId",
      )
      // The base HeadlessJsTaskService returns START_NOT_STICKY when getTaskConfig gives null.
      // This override always returns a config, so success is reported once super returns; the id
      // may be null when the intent lacked it.
      RequestCompletionRegistry.completeRequest(launchRequestId, result != START_NOT_STICKY)
      result
    } catch (error: Exception) {
      NativeLogger.logError(
        "CalendarSyncHeadlessSvc",
        "onStartCommand failed; startId=$startId trigger=$trigger launchRequestId=$launchRequestId",
        error,
      )
      AppLogFileWriter.appendLog(
        this,
        "CalendarSyncHeadlessSvc",
        "onStartCommand failed; startId=$startId trigger=$trigger launchRequestId=$launchRequestId error=${error.message}",
      )
      // Failure is reported under the same id so the waiting worker sees a failed launch, and only
      // this startId is stopped.
      RequestCompletionRegistry.completeRequest(launchRequestId, false)
      stopSelf(startId)
      START_NOT_STICKY
    }
  }
}
