/*
 * Exposes three promise-based calls to JavaScript under the name CalendarSyncBackgroundScheduler:
 * enqueue the daily refresh, cancel it, or enqueue an immediate refresh. Each call hands a freshly
 * built scheduler backend to CalendarSyncWorkScheduler. It resolves with null when that call
 * returns, or rejects with an error code specific to the operation.
 */
package com.belmetia

import androidx.work.WorkManager
import app.calendarsync.CalendarSyncWorkScheduler
import app.calendarsync.SchedulerBackend
import app.calendarsync.WorkManagerScheduler
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CalendarSyncBackgroundModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * A new backend wrapping the process-wide WorkManager instance is built on every call, so no
   * state is kept between calls.
   */
  private fun createSchedulerBackend(): SchedulerBackend {
    val workManager = WorkManager.getInstance(reactApplicationContext)
    return WorkManagerScheduler(workManager)
  }

  override fun getName(): String = "CalendarSyncBackgroundScheduler"

  @ReactMethod
  fun scheduleDailyRefresh(promise: Promise) {
    try {
      CalendarSyncWorkScheduler.enqueueDailyRefresh(createSchedulerBackend())
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("CALENDAR_SYNC_SCHEDULE_FAILED", error)
    }
  }

  @ReactMethod
  fun cancelDailyRefresh(promise: Promise) {
    try {
      CalendarSyncWorkScheduler.cancelDailyRefresh(createSchedulerBackend())
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("CALENDAR_SYNC_CANCEL_FAILED", error)
    }
  }

  @ReactMethod
  fun scheduleImmediateRefresh(promise: Promise) {
    try {
      CalendarSyncWorkScheduler.enqueueImmediateRefresh(createSchedulerBackend())
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("CALENDAR_SYNC_IMMEDIATE_SCHEDULE_FAILED", error)
    }
  }
}
