package app.calendarsync

import i1.A_2
import i1.f_2
import i1.g_2
import i1.q_2
import i1.t_2

/**
 * Every SchedulerBackend call passes straight through to workManager with the same name, policy
 * and request.
 */
class WorkManagerScheduler(
    private val workManager: A_2,
) : SchedulerBackend {
    override fun cancelUniqueWork(uniqueWorkName: String) {
        workManager.a(uniqueWorkName)
    }

    override fun enqueueUniquePeriodicWork(uniqueWorkName: String, policy: f_2, request: t_2) {
        workManager.d(uniqueWorkName, policy, request)
    }

    override fun enqueueUniqueWork(uniqueWorkName: String, policy: g_2, request: q_2) {
        workManager.e(uniqueWorkName, policy, request)
    }
}
