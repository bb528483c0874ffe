/*
 * Keeps pending requests by id in a concurrent map. completeRequest removes and completes an entry
 * in one atomic step, so only one caller can complete it. Null or unknown ids are ignored, and
 * reusing an id replaces the old entry.
 */
package app.calendarsync

import java.util.concurrent.ConcurrentHashMap

internal object RequestCompletionRegistry : RequestCompletionTracker {
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()

    override fun createRequest(requestId: String): PendingLaunch {
        return PendingRequest().also { pendingRequest ->
            pendingRequests[requestId] = pendingRequest
        }
    }

    override fun removeRequest(requestId: String) {
        pendingRequests.remove(requestId)
    }

    override fun completeRequest(requestId: String?, success: Boolean) {
        val resolvedRequestId = requestId ?: return
        pendingRequests.remove(resolvedRequestId)?.complete(success)
    }
}
