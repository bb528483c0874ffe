/*
 * Stops a work item with a timeout reason once a fixed delay has passed after schedule, unless
 * cancel is called first; the delay is 90 minutes unless another is given. Each token maps to its
 * pending runnable under a lock, so cancel can find it and unschedule it.
 */
package app.work.delay

import androidx.work.RunnableScheduler
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import java.util.concurrent.TimeUnit

internal class DelayedTaskScheduler @JvmOverloads constructor(
    private val runnableScheduler: RunnableScheduler,
    private val launcher: WorkLauncher,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {
    private val lock = Any()
    private val pendingRunnables = mutableMapOf<StartStopToken, Runnable>()

    fun schedule(token: StartStopToken) {
        val runnable = Runnable {
            stopWork(token)
        }
        synchronized(lock) {
            // Scheduling the same token again overwrites its entry, so cancel then unschedules
            // only the latest runnable.
            pendingRunnables[token] = runnable
        }
        runnableScheduler.scheduleWithDelay(delayMillis, runnable)
    }

    fun cancel(token: StartStopToken) {
        val runnable = synchronized(lock) {
            pendingRunnables.remove(token)
        }
        if (runnable != null) {
            runnableScheduler.cancel(runnable)
        }
    }

    private fun stopWork(token: StartStopToken) {
        launcher.stopWork(token, WorkInfo.STOP_REASON_TIMEOUT)
    }
}
