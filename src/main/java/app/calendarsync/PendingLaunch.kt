/*
 * The read-only side of a launch, awaited by whoever started it.
 */
package app.calendarsync

internal interface PendingLaunch {
    /**
     * Blocks until the launch is completed and returns its outcome, or null after timeoutMs.
     */
    fun await(timeoutMs: Long): Boolean?
}
