/*
 * Turns selected system broadcasts into an immediate refresh enqueued through
 * CalendarSyncWorkScheduler, each labelled with a trigger string for its action. Boot, package
 * replacement, and date, time and timezone changes go straight to the enqueue. USER_PRESENT must
 * first pass a throttle whose state is kept in private SharedPreferences and judged by
 * CalendarSyncRefreshPolicy. Other actions and a null intent are ignored.
 */
package com.belmetia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import app.calendarsync.AppLogFileWriter
import app.calendarsync.CalendarSyncRefreshPolicy
import app.calendarsync.CalendarSyncUserPresentScheduleState
import app.calendarsync.CalendarSyncWorkScheduler
import app.calendarsync.NativeLogger
import app.calendarsync.WorkManagerScheduler
import java.time.LocalDate
import java.time.ZoneId

class CalendarSyncSystemTriggerReceiver : BroadcastReceiver() {
  /**
   * Reads the last scheduled time and day, which are 0 and null when never stored, and asks the
   * policy whether a refresh is due. Now and today are recorded only when it is due, so a skipped
   * unlock does not move the window.
   */
  private fun tryAcquireUserPresentThrottle(context: Context): Boolean {
    val now = System.currentTimeMillis()
    // The day is LocalDate's ISO yyyy-MM-dd text in the device's current time zone.
    val today = LocalDate.now(ZoneId.systemDefault()).toString()
    val prefs = context.getSharedPreferences("calendar_sync_system_trigger_receiver", Context.MODE_PRIVATE)
    val state =
      CalendarSyncUserPresentScheduleState(
        lastScheduledAtMs = prefs.getLong("last_user_present_scheduled_at", 0L),
        lastScheduledDay = prefs.getString("last_user_present_scheduled_day", null),
      )
    if (!CalendarSyncRefreshPolicy.isRefreshDue(now, today, state)) {
      return false
    }

    // apply() writes to disk asynchronously, but the in-memory values change at once, so the next
    // broadcast in this process sees them.
    prefs
      .edit()
      .putLong("last_user_present_scheduled_at", now)
      .putString("last_user_present_scheduled_day", today)
      .apply()
    return true
  }

  override fun onReceive(context: Context, intent: Intent?) {
    val action = intent?.action ?: return
    val trigger = when (action) {
      Intent.ACTION_BOOT_COMPLETED -> "system-boot-completed"
      Intent.ACTION_MY_PACKAGE_REPLACED -> "system-package-replaced"
      Intent.ACTION_DATE_CHANGED -> "system-date-changed"
      Intent.ACTION_TIME_CHANGED -> "system-time-changed"
      Intent.ACTION_TIMEZONE_CHANGED -> "system-timezone-changed"
      Intent.ACTION_USER_PRESENT -> "system-user-present"
      else -> return
    }

    if (action == Intent.ACTION_USER_PRESENT &&
      !tryAcquireUserPresentThrottle(context.applicationContext)
    ) {
      NativeLogger.logInfo(
        "CalendarSyncSystemRx",
        "Skipping immediate calendar sync refresh after USER_PRESENT because throttle window is active",
      )
      AppLogFileWriter.appendLog(
        context.applicationContext,
        "CalendarSyncSystemRx",
        "Skipping immediate calendar sync refresh after USER_PRESENT because throttle window is active",
      )
      return
    }

    // A new WorkManager-backed scheduler is built for each broadcast.
    val workManager = WorkManager.getInstance(context.applicationContext)
    val scheduler = WorkManagerScheduler(workManager)
    NativeLogger.logInfo(
      "CalendarSyncSystemRx",
      "Scheduling immediate calendar sync refresh after system event; action=$action trigger=$trigger",
    )
    AppLogFileWriter.appendLog(
      context.applicationContext,
      "CalendarSyncSystemRx",
      "Scheduling immediate calendar sync refresh after system event; action=$action trigger=$trigger",
    )
    CalendarSyncWorkScheduler.enqueueTriggeredRefresh(scheduler, trigger)
  }
}
