/*
 * Holds one launch outcome: complete records it and opens the latch, and await returns it, or null
 * when the timeout passes first.
 */
package app.calendarsync

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class PendingRequest : PendingLaunch {
    private val completed = CountDownLatch(1)
    @Volatile private var success = false

    fun complete(success: Boolean) {
        this.success = success
        completed.countDown()
    }

    override fun await(timeoutMs: Long): Boolean? {
        return if (completed.await(timeoutMs, TimeUnit.MILLISECONDS)) success else null
    }
}
