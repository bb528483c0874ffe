/*
 * Builds the explicit intent that starts the headless task service for a background sync.
 * createLaunchIntent calls createLaunchSpec, which fixes the target class to
 * CalendarSyncHeadlessTaskService inside the given package. It then copies the spec's trigger,
 * request id and debug flag into the intent under the three extra keys. The companion also holds
 * the service starter, read through getServiceStarter.
 */
package app.calendarsync

import android.content.Intent
import com.belmetia.CalendarSyncHeadlessTaskService

abstract class CalendarSyncHeadlessLauncher {
    internal companion object {
        internal const val EXTRA_TRIGGER = "trigger"
        internal const val EXTRA_LAUNCH_REQUEST_ID = "launchRequestId"
        internal const val EXTRA_IS_DEBUG_BUILD = "isDebugBuild"

        /**
         * No code in this class reassigns it, so getServiceStarter returns
         * DefaultHeadlessServiceStarter.
         */
        private var serviceStarter: HeadlessServiceStarter = DefaultHeadlessServiceStarter

        internal fun getServiceStarter(): HeadlessServiceStarter = serviceStarter

        internal fun createLaunchSpec(
            applicationPackageName: String,
            trigger: String,
            launchRequestId: String,
            debugBuild: Boolean,
        ): CalendarSyncHeadlessTaskLaunchSpec {
            return CalendarSyncHeadlessTaskLaunchSpec(
                servicePackageName = applicationPackageName,
                serviceClassName = CalendarSyncHeadlessTaskService::class.java.name,
                trigger = trigger,
                launchRequestId = launchRequestId,
                isDebugBuild = debugBuild,
            )
        }

        internal fun createLaunchIntent(
            applicationPackageName: String,
            trigger: String,
            launchRequestId: String,
            debugBuild: Boolean,
        ): Intent {
            val launchSpec = createLaunchSpec(
                applicationPackageName = applicationPackageName,
                trigger = trigger,
                launchRequestId = launchRequestId,
                debugBuild = debugBuild,
            )

            return Intent().apply {
                // setClassName makes the intent explicit, so it reaches only that service class in
                // that package.
                setClassName(launchSpec.servicePackageName, launchSpec.serviceClassName)
                putExtra(EXTRA_TRIGGER, launchSpec.trigger)
                putExtra(EXTRA_LAUNCH_REQUEST_ID, launchSpec.launchRequestId)
                putExtra(EXTRA_IS_DEBUG_BUILD, launchSpec.isDebugBuild)
            }
        }
    }
}
