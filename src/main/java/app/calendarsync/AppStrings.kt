/*
 * Collects R string ids for the default channel's name and description and the sync title.
 */
package app.calendarsync

import com.belmetia.R

object AppStrings {
    val DEFAULT_CHANNEL_NAME = R.string.default_channel_name
    val DEFAULT_CHANNEL_DESCRIPTION = R.string.default_channel_description
    val calendarSyncTitle = R.string.calendar_sync_title
}
