/*
 * Checks pairing by id: null and unknown ids complete nothing, the first completion of an id is
 * the one awaited, and a removed id is never answered.
 */
package app.calendarsync

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RequestCompletionRegistryTest {
  @Test
  fun eachLaunchCompletesOnceByItsIdAndTimesOutWithNull() {
    val pending = RequestCompletionRegistry.createRequest("launch-a")
    RequestCompletionRegistry.completeRequest(null, true)
    RequestCompletionRegistry.completeRequest("unknown", true)
    assertNull(pending.await(10))

    RequestCompletionRegistry.completeRequest("launch-a", false)
    RequestCompletionRegistry.completeRequest("launch-a", true)
    // await(0) returns at once, so the outcome must already be set.
    assertEquals(false, pending.await(0))

    val removed = RequestCompletionRegistry.createRequest("launch-b")
    RequestCompletionRegistry.removeRequest("launch-b")
    RequestCompletionRegistry.completeRequest("launch-b", true)
    assertNull(removed.await(0))
  }
}
