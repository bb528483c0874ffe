/*
 * Starts the app as Robolectric builds it from the manifest and checks what startup leaves behind.
 * That is the default notification channel, WorkManager at INFO logging, and a React host loading
 * index on Hermes with the main package and a calendar sync package exposing one module. It then
 * launches the launcher activity to RESUMED with a React root view, and checks that
 * FabricActivityDelegate reports the flag it was given.
 */
package com.belmetia

import android.app.Activity
import android.app.NotificationManager
import android.util.Log
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import app.reactnative.fabric.FabricActivityDelegate
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.calendarsync.CalendarSyncPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  /**
   * The cast holds because Robolectric creates the application class the manifest names and runs
   * its onCreate before each test.
   */
  private val app = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun applicationFromManifestSetsUpChannelWorkManagerAndReactHost() {
    val channel = app.getSystemService(NotificationManager::class.java)!!
      .getNotificationChannel("greenest-lawn-default")
    assertEquals(app.getString(R.string.default_channel_name), channel.name)
    assertEquals(app.getString(R.string.default_channel_description), channel.description)
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)

    val workManager = WorkManager.getInstance(app) as WorkManagerImpl
    assertEquals(Log.INFO, workManager.configuration.minimumLoggingLevel)

    val manager = app.reactNativeHost.reactInstanceManager
    assertEquals("index", ReflectionHelpers.getField<String>(manager, "mJSMainModulePath"))
    assertTrue(manager.jsExecutorName.contains("Hermes"))
    assertTrue(manager.packages.any { it is MainReactPackage })
    // single fails unless exactly one CalendarSyncPackage is registered.
    val calendarSync = manager.packages.single { it is CalendarSyncPackage }
    val modules = calendarSync.createNativeModules(BridgeReactContext(app))
    assertEquals(listOf("CalendarSyncBackgroundScheduler"), modules.map { it.name })
  }

  @Test
  fun launcherOpensMainActivityWithItsReactComponent() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
    // setup runs create, start, postCreate, resume and visible; idling then runs what those steps
    // posted to the main looper.
    val controller = Robolectric.buildActivity(activityClass, launch).setup()
    shadowOf(app.mainLooper).idle()

    val activity = controller.get() as MainActivity
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    val delegate = activity.reactActivityDelegate
    assertEquals("GreenerThanYours", delegate.mainComponentName)
    // isFabricEnabled is protected on the delegate, so it is called by reflection; the app expects
    // the old architecture.
    assertFalse(ReflectionHelpers.callInstanceMethod<Boolean>(delegate, "isFabricEnabled"))
    // A current React context means the instance finished starting while the looper idled.
    assertTrue(delegate.reactInstanceManager.currentReactContext != null)
    val rootView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    println("${activity.javaClass.simpleName} ${activity.lifecycle.currentState}: component ${delegate.mainComponentName} in an empty ${rootView.javaClass.name} (no JS runs under the stand-in)")
  }

  @Test
  fun fabricActivityDelegateKeepsItsConstructorFlag() {
    // Built but not set up: the delegate only needs an activity instance.
    val activity = Robolectric.buildActivity(MainActivity::class.java).get()
    for (fabric in listOf(true, false)) {
      val delegate = FabricActivityDelegate(activity, "GreenerThanYours", fabric)
      assertEquals(fabric, ReflectionHelpers.callInstanceMethod<Boolean>(delegate, "isFabricEnabled"))
    }
  }
}
