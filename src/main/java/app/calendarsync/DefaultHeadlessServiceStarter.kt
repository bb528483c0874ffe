package app.calendarsync

import android.content.Context
import android.content.Intent
import com.facebook.react.HeadlessJsTaskService

internal object DefaultHeadlessServiceStarter : HeadlessServiceStarter {
    override fun start(context: Context, serviceIntent: Intent) {
        HeadlessJsTaskService.acquireWakeLockNow(context)
        // The intent is used exactly as built by the caller.
        context.startService(serviceIntent)
    }
}
