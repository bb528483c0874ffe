/*
 * Pins isRefreshDue at a fixed clock and day: a refresh is due on a new or unknown day, for a zero
 * or future timestamp, or once fifteen minutes have passed.
 */
package app.calendarsync

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalendarSyncRefreshPolicyTest {
  private val minute = 60_000L
  private val now = 1_000 * minute

  private fun due(lastAtMs: Long, lastDay: String?) =
    CalendarSyncRefreshPolicy.isRefreshDue(now, "2026-12-16", CalendarSyncUserPresentScheduleState(lastAtMs, lastDay))

  @Test
  fun refreshIsDueOnANewDayAMissingOrFutureTimestampOrAfterFifteenMinutes() {
    assertTrue(due(now - minute, "2026-12-15"))
    assertTrue(due(now - minute, null))
    assertTrue(due(0L, "2026-12-16"))
    assertTrue(due(now + minute, "2026-12-16"))
    assertTrue(due(now - 15 * minute, "2026-12-16"))
    // Fifteen minutes exactly is due; one millisecond less is not.
    assertFalse(due(now - 15 * minute + 1, "2026-12-16"))
  }
}
