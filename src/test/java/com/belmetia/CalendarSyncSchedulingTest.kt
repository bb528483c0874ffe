/*
 * Checks calendar sync scheduling against a test WorkManager. The JS module's three methods
 * enqueue or cancel unique work with the expected worker, trigger, network constraint and timing.
 * They resolve each promise, or reject with a per-method code when WorkManager cannot be obtained.
 * System broadcasts enqueue the immediate refresh tagged with their trigger, a quick repeat of
 * USER_PRESENT is held back, and other actions and the debug receiver enqueue nothing.
 */
package com.belmetia

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CalendarSyncSchedulingTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val promiseCalls = mutableListOf<List<Any?>>()
  /**
   * Records each Promise call as method name plus arguments, so resolve(null) is stored as
   * [resolve, null].
   */
  private val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    promiseCalls += listOf(method.name) + args.orEmpty()
    null
  } as Promise

  private fun initWorkManager(): WorkManagerImpl {
    // Uses the app's own configuration, so the test WorkManager is set up as the app's would be.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
    return WorkManager.getInstance(app) as WorkManagerImpl
  }

  private fun WorkManagerImpl.specs(uniqueName: String): List<Pair<WorkInfo.State, WorkSpec>> =
    getWorkInfosForUniqueWork(uniqueName).get().map { it.state to workDatabase.workSpecDao().getWorkSpec(it.id.toString())!! }

  private fun broadcast(action: String?) {
    app.sendBroadcast(Intent(action))
    // Receivers run only when the main looper idles, so the broadcast's effects show after this.
    shadowOf(app.mainLooper).idle()
  }

  @After
  fun closeWorkDatabase() = WorkManagerTestInitHelper.closeWorkDatabase()

  @Test
  fun jsModuleSchedulesAndCancelsThroughWorkManager() {
    val workManager = initWorkManager()
    val module = CalendarSyncBackgroundModule(BridgeReactContext(app))

    module.scheduleDailyRefresh(promise)
    // The daily refresh is periodic: every hour with a 15-minute flex, needing a connected
    // network.
    val (dailyState, daily) = workManager.specs("calendar_sync_daily_refresh").single()
    assertEquals(WorkInfo.State.ENQUEUED, dailyState)
    assertEquals(CalendarSyncBackgroundWorker::class.java.name, daily.workerClassName)
    assertEquals("workmanager-periodic", daily.input.getString("trigger"))
    assertEquals(NetworkType.CONNECTED, daily.constraints.requiredNetworkType)
    assertEquals(TimeUnit.HOURS.toMillis(1), daily.intervalDuration)
    assertEquals(TimeUnit.MINUTES.toMillis(15), daily.flexDuration)

    module.cancelDailyRefresh(promise)
    // Cancelling leaves the work record in place with state CANCELLED.
    assertEquals(WorkInfo.State.CANCELLED, workManager.specs("calendar_sync_daily_refresh").single().first)

    module.scheduleImmediateRefresh(promise)
    val (immediateState, immediate) = workManager.specs("calendar_sync_immediate_refresh").single()
    assertEquals(WorkInfo.State.ENQUEUED, immediateState)
    assertEquals("workmanager-immediate", immediate.input.getString("trigger"))
    assertEquals(NetworkType.CONNECTED, immediate.constraints.requiredNetworkType)
    // An interval of 0 means one-time work.
    assertEquals(0L, immediate.intervalDuration)
    // Each of the three calls resolved once with null, in order.
    assertEquals(List(3) { listOf("resolve", null) }, promiseCalls)
  }

  @Test
  fun jsModuleRejectsWithItsCodeWhenWorkManagerFails() {
    // No WorkManager yet, and a context that is not a Configuration.Provider: getInstance throws.
    WorkManagerImpl.setDelegate(null)
    // Clearing the default instance as well as the delegate makes getInstance initialise afresh.
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    val plainContext = object : ContextWrapper(app) {
      // Returning itself keeps getInstance from reaching MainApplication, whose
      // workManagerConfiguration would otherwise set WorkManager up.
      override fun getApplicationContext(): Context = this
    }
    val module = CalendarSyncBackgroundModule(BridgeReactContext(plainContext))

    module.scheduleDailyRefresh(promise)
    module.cancelDailyRefresh(promise)
    module.scheduleImmediateRefresh(promise)

    // Each method rejects with its own code and the IllegalStateException, in call order.
    assertEquals(
      listOf("CALENDAR_SYNC_SCHEDULE_FAILED", "CALENDAR_SYNC_CANCEL_FAILED", "CALENDAR_SYNC_IMMEDIATE_SCHEDULE_FAILED"),
      promiseCalls.map { it[1] },
    )
    assertTrue(promiseCalls.all { it[0] == "reject" && it[2] is IllegalStateException })
  }

  @Test
  fun systemBroadcastsEnqueueTheImmediateRefreshWithTheirTrigger() {
    val workManager = initWorkManager()
    // mapOf keeps insertion order, so USER_PRESENT is sent last and the check after the loop
    // repeats it at once.
    val triggers = mapOf(
      Intent.ACTION_BOOT_COMPLETED to "system-boot-completed",
      Intent.ACTION_MY_PACKAGE_REPLACED to "system-package-replaced",
      Intent.ACTION_DATE_CHANGED to "system-date-changed",
      Intent.ACTION_TIME_CHANGED to "system-time-changed",
      Intent.ACTION_TIMEZONE_CHANGED to "system-timezone-changed",
      Intent.ACTION_USER_PRESENT to "system-user-present",
    )
    for ((action, trigger) in triggers) {
      broadcast(action)
      // The last entry must be this broadcast's, carrying its trigger.
      val (state, spec) = workManager.specs("calendar_sync_immediate_refresh").last()
      assertEquals(WorkInfo.State.ENQUEUED, state)
      assertEquals(trigger, spec.input.getString("trigger"))
    }

    // A second USER_PRESENT within 15 minutes of the same day enqueues nothing.
    val lastId = workManager.specs("calendar_sync_immediate_refresh").last().second.id
    broadcast(Intent.ACTION_USER_PRESENT)
    // The newest id is unchanged, so nothing new was enqueued.
    assertEquals(lastId, workManager.specs("calendar_sync_immediate_refresh").last().second.id)
    val prefs = app.getSharedPreferences("calendar_sync_system_trigger_receiver", Context.MODE_PRIVATE)
    // The receiver stores when it last scheduled for USER_PRESENT; that timestamp is what holds
    // back the repeat.
    assertNotEquals(0L, prefs.getLong("last_user_present_scheduled_at", 0L))
    val log = File(app.filesDir, "app-logs.txt").readText()
    assertTrue(log.contains("CalendarSyncSystemRx: Scheduling immediate calendar sync refresh after system event; action=android.intent.action.BOOT_COMPLETED trigger=system-boot-completed"))
    assertTrue(log.contains("CalendarSyncSystemRx: Skipping immediate calendar sync refresh after USER_PRESENT"))
  }

  @Test
  fun otherActionsAndTheDebugReceiverEnqueueNothing() {
    val workManager = initWorkManager()
    broadcast("com.belmetia.UNKNOWN")
    // An intent without an action and a null intent are both ignored without throwing.
    CalendarSyncSystemTriggerReceiver().onReceive(app, Intent())
    CalendarSyncSystemTriggerReceiver().onReceive(app, null)
    CalendarSyncImmediateRefreshDebugReceiver().onReceive(app, Intent("com.belmetia.DEBUG_REFRESH"))
    shadowOf(app.mainLooper).idle()
    assertEquals(emptyList<Any>(), workManager.specs("calendar_sync_immediate_refresh"))
  }
}
