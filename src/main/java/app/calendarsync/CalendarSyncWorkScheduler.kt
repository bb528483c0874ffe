/*
 * Builds WorkManager requests for the background sync worker and enqueues them as unique work
 * through a SchedulerBackend. The periodic request runs hourly with a 15-minute flex window and
 * the trigger "workmanager-periodic" under "calendar_sync_daily_refresh". UPDATE keeps an existing
 * schedule but applies the new request to it. One-time requests carry a caller-given trigger under
 * "calendar_sync_immediate_refresh". Both kinds need a connected network.
 */
package app.calendarsync

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import com.belmetia.CalendarSyncBackgroundWorker
import java.util.concurrent.TimeUnit

object CalendarSyncWorkScheduler {
    private fun buildPeriodicRequest(): PeriodicWorkRequest {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // A 15-minute flex means each run happens within the last 15 minutes of its one-hour
        // period.
        return PeriodicWorkRequest.Builder(
            CalendarSyncBackgroundWorker::class.java,
            1,
            TimeUnit.HOURS,
            15,
            TimeUnit.MINUTES,
        )
            .setInputData(
                Data.Builder()
                    .putString("trigger", "workmanager-periodic")
                    .build(),
            )
            .setConstraints(constraints)
            .build()
    }

    private fun buildOneTimeRequest(trigger: String): OneTimeWorkRequest {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        return OneTimeWorkRequest.Builder(CalendarSyncBackgroundWorker::class.java)
            .setInputData(
                Data.Builder()
                    .putString("trigger", trigger)
                    .build(),
            )
            .setConstraints(constraints)
            .build()
    }

    fun cancelDailyRefresh(scheduler: SchedulerBackend) {
        scheduler.cancelUniqueWork("calendar_sync_daily_refresh")
    }

    fun enqueueDailyRefresh(scheduler: SchedulerBackend) {
        scheduler.enqueueUniquePeriodicWork(
            "calendar_sync_daily_refresh",
            ExistingPeriodicWorkPolicy.UPDATE,
            buildPeriodicRequest(),
        )
    }

    fun enqueueImmediateRefresh(scheduler: SchedulerBackend) {
        enqueueTriggeredRefresh(scheduler, "workmanager-immediate")
    }

    fun enqueueTriggeredRefresh(scheduler: SchedulerBackend, trigger: String) {
        // All triggered refreshes share one unique name, so REPLACE cancels a queued or running
        // one instead of adding a second run.
        scheduler.enqueueUniqueWork(
            "calendar_sync_immediate_refresh",
            ExistingWorkPolicy.REPLACE,
            buildOneTimeRequest(trigger),
        )
    }
}
