/*
 * Checks DelayedTaskScheduler against a WorkLauncher proxy that only records calls. A scheduled
 * token gets stopWork with reason 3 after exactly ninety minutes of main-looper time. Cancelled
 * and never-scheduled tokens get nothing.
 */
package app.work.delay

import android.os.Looper
import androidx.work.impl.DefaultRunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import androidx.work.impl.model.WorkGenerationalId
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DelayedTaskSchedulerTest {
  @Test
  fun stopsTheTokensWorkWithReasonThreeAfterNinetyMinutesUnlessCancelled() {
    val calls = mutableListOf<List<Any?>>()
    // Each call is stored as its method name followed by its arguments; returning null suits void
    // methods.
    val launcher = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WorkLauncher::class.java)) { _, method, args ->
      calls += listOf(method.name) + args.orEmpty()
      null
    } as WorkLauncher
    val scheduler = DelayedTaskScheduler(DefaultRunnableScheduler(), launcher)
    val token = StartStopToken(WorkGenerationalId("work-1", 0))
    val cancelled = StartStopToken(WorkGenerationalId("work-2", 0))

    scheduler.schedule(token)
    scheduler.schedule(cancelled)
    scheduler.cancel(cancelled)
    // Cancelling twice, or cancelling an unknown token, must neither throw nor stop anything.
    scheduler.cancel(cancelled)
    scheduler.cancel(StartStopToken(WorkGenerationalId("never-scheduled", 0)))
    // One millisecond short of ninety minutes nothing fires; the next millisecond fires just the
    // uncancelled token.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90).minusMillis(1))
    assertEquals(emptyList<Any>(), calls)

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertEquals(listOf(listOf("stopWork", token, 3)), calls)
  }
}
