package app.calendarsync

import android.content.Context
import android.content.Intent
import com.facebook.react.h_2

internal object DefaultHeadlessServiceStarter : HeadlessServiceStarter {
    override fun start(context: Context, serviceIntent: Intent) {
        h_2.e(context)
        // The intent is used exactly as built by the caller.
        context.startService(serviceIntent)
    }
}
