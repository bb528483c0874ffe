/*
 * Accepts any broadcast delivered to it and returns at once without reading the context or intent.
 */
package com.belmetia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class CalendarSyncImmediateRefreshDebugReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    // Does nothing in this build.
  }
}
