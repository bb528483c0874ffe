/*
 * Scheduling goes through three unique-work calls, each keyed by a unique work name, so replacing
 * or cancelling reaches whatever work was enqueued under that name; the policy decides what
 * happens to existing work.
 */
package app.calendarsync

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest

/**
 * The unique-work calls CalendarSyncWorkScheduler makes; WorkManagerScheduler passes them to
 * WorkManager.
 */
interface SchedulerBackend {
    fun cancelUniqueWork(uniqueWorkName: String)

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String,
        policy: ExistingPeriodicWorkPolicy,
        request: PeriodicWorkRequest,
    )

    fun enqueueUniqueWork(uniqueWorkName: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest)
}
