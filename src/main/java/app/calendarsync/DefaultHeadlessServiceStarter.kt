package app.calendarsync

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService

internal object DefaultHeadlessServiceStarter : HeadlessServiceStarter {
    override fun start(context: Context, serviceIntent: Intent) {
        // The intent is used exactly as built by the caller. The wake lock follows a start that
        // was not refused, as only the started service releases it.
        context.startService(serviceIntent)
        HeadlessJsTaskService.acquireWakeLockNow(context)
    }
}
