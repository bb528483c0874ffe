/*
 * Last scheduling time and day; a null day always makes a refresh due.
 */
package app.calendarsync

internal data class CalendarSyncUserPresentScheduleState(
    val lastScheduledAtMs: Long,
    val lastScheduledDay: String?,
)
