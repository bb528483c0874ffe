/*
 * Holds the service target and the extras of one headless launch intent.
 */
package app.calendarsync

internal data class CalendarSyncHeadlessTaskLaunchSpec(
    val servicePackageName: String,
    val serviceClassName: String,
    val trigger: String,
    val launchRequestId: String,
    val isDebugBuild: Boolean,
)
