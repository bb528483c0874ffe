/*
 * Starts a service from a given context with a prepared intent.
 */
package app.calendarsync

import android.content.Context
import android.content.Intent

internal interface HeadlessServiceStarter {
    fun start(context: Context, serviceIntent: Intent)
}
