/*
 * createRequest hands out the awaitable side, completeRequest settles it by id, and removeRequest
 * drops it.
 */
package app.calendarsync

/**
 * Pairs a headless launch, by its launchRequestId, with the outcome its service reports.
 */
internal interface RequestCompletionTracker {
    fun createRequest(requestId: String): PendingLaunch

    fun removeRequest(requestId: String)

    fun completeRequest(requestId: String?, success: Boolean)
}
