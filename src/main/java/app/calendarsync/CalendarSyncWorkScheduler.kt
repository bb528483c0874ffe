package app.calendarsync

import androidx.work.b_2
import com.belmetia.CalendarSyncBackgroundWorker
import i1.d_2
import i1.f_2
import i1.g_2
import i1.o_2
import i1.q_2
import i1.t_2
import java.util.concurrent.TimeUnit

object CalendarSyncWorkScheduler {
    private fun buildPeriodicRequest(): t_2 {
        val constraints = d_2.a_2()
            .b(o_2.CONNECTED)
            .a()

        return t_2.a_2(
            CalendarSyncBackgroundWorker::class.java,
            1,
            TimeUnit.HOURS,
            15,
            TimeUnit.MINUTES,
        )
            .j(
                b_2.a_2()
                    .e("trigger", "workmanager-periodic")
                    .a(),
            )
            .h(constraints)
            .a()
    }

    private fun buildOneTimeRequest(trigger: String): q_2 {
        val constraints = d_2.a_2()
            .b(o_2.CONNECTED)
            .a()

        return q_2.a_2(CalendarSyncBackgroundWorker::class.java)
            .j(
                b_2.a_2()
                    .e("trigger", trigger)
                    .a(),
            )
            .h(constraints)
            .a()
    }

    /**
     * Must use the same unique name as enqueueDailyRefresh, or the cancel misses that work.
     */
    fun cancelDailyRefresh(scheduler: SchedulerBackend) {
        scheduler.cancelUniqueWork("calendar_sync_daily_refresh")
    }

    fun enqueueDailyRefresh(scheduler: SchedulerBackend) {
        scheduler.enqueueUniquePeriodicWork(
            "calendar_sync_daily_refresh",
            f_2.UPDATE,
            buildPeriodicRequest(),
        )
    }

    fun enqueueImmediateRefresh(scheduler: SchedulerBackend) {
        // Takes the same path as other triggers, tagged "workmanager-immediate".
        enqueueTriggeredRefresh(scheduler, "workmanager-immediate")
    }

    /**
     * All one-time refreshes share the name calendar_sync_immediate_refresh under REPLACE. Only
     * the trigger extra differs between callers.
     */
    fun enqueueTriggeredRefresh(scheduler: SchedulerBackend, trigger: String) {
        scheduler.enqueueUniqueWork(
            "calendar_sync_immediate_refresh",
            g_2.REPLACE,
            buildOneTimeRequest(trigger),
        )
    }
}
