/*
 * Adapts WorkManager to SchedulerBackend: each method passes its unique name, existing-work policy
 * and request straight to the wrapped WorkManager. This lets CalendarSyncWorkScheduler build and
 * hand over requests without using WorkManager directly.
 */
package app.calendarsync

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

class WorkManagerScheduler(
    private val workManager: WorkManager,
) : SchedulerBackend {
    override fun cancelUniqueWork(uniqueWorkName: String) {
        workManager.cancelUniqueWork(uniqueWorkName)
    }

    override fun enqueueUniquePeriodicWork(uniqueWorkName: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        workManager.enqueueUniquePeriodicWork(uniqueWorkName, policy, request)
    }

    override fun enqueueUniqueWork(uniqueWorkName: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        workManager.enqueueUniqueWork(uniqueWorkName, policy, request)
    }
}
