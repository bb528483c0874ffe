/*
 * Decides whether a refresh is due from the day and time of the last scheduling.
 */
package app.calendarsync

abstract class CalendarSyncRefreshPolicy {
    internal companion object {
        private const val MIN_WAKE_REFRESH_INTERVAL_MS: Long = 15 * 60 * 1000

        internal fun isRefreshDue(
            nowMs: Long,
            currentDay: String,
            state: CalendarSyncUserPresentScheduleState,
            minIntervalMs: Long = MIN_WAKE_REFRESH_INTERVAL_MS,
        ): Boolean {
            if (state.lastScheduledDay != currentDay) {
                return true
            }

            // An unset last time, or one later than now, counts as due.
            if (state.lastScheduledAtMs <= 0 || nowMs < state.lastScheduledAtMs) {
                return true
            }

            // Example: last at 1,000,000 ms and now at 1,900,000 ms gives 900,000, exactly 15
            // minutes, so a refresh is due.
            return nowMs - state.lastScheduledAtMs >= minIntervalMs
        }
    }
}
