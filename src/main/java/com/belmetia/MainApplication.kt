/*
 * Sets up the Android application process for a React Native app. It builds the host that loads
 * the JS entry module with the generated package list plus the calendar sync package. It gives
 * WorkManager its configuration when asked. At startup it loads the native libraries and then
 * registers a notification channel.
 */
package com.belmetia

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.Configuration
import app.calendarsync.AppStrings
import app.calendarsync.CalendarSyncPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              // Appended after the generated package list, so its modules are registered in
              // addition to the autolinked ones.
              add(CalendarSyncPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off there is no packager connection or dev menu.
        override fun getUseDeveloperSupport(): Boolean = false

        // These flags describe how the native side was built, so they have to agree with the build
        // setup.
        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  // Registers the app's default notification channel.
  private fun createDefaultNotificationChannel() {
    // Notification channels exist only from API 26 (Oreo) on.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val name = getString(AppStrings.DEFAULT_CHANNEL_NAME)
    val description = getString(AppStrings.DEFAULT_CHANNEL_DESCRIPTION)
    // Notifications posted elsewhere must use this same id. Creating a channel whose id already
    // exists does not duplicate it, so running this on every launch is harmless.
    val channel =
        NotificationChannel(
            "greenest-lawn-default",
            name,
            NotificationManager.IMPORTANCE_DEFAULT,
        )
    channel.description = description
    nm.createNotificationChannel(channel)
  }

  /**
   * Recomputed from the host above on each access.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  /**
   * WorkManager reads this when it initializes on demand; INFO filters out verbose and debug
   * logging.
   */
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

  override fun onCreate() {
    super.onCreate()
    // Native libraries must be loadable before any React Native code runs, so this comes before
    // anything else in onCreate.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    createDefaultNotificationChannel()
  }
}
