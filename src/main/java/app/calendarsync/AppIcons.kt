/*
 * Holds the calendar sync icon's resource id from the R class.
 */
package app.calendarsync

import com.belmetia.R

object AppIcons {
    val calendarSyncIcon = R.drawable.ic_calendar_sync
}
