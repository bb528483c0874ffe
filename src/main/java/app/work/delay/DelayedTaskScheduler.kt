package app.work.delay

import androidx.work.impl.A_2
import androidx.work.impl.N_2
import i1.w_2
import java.util.concurrent.TimeUnit

/**
 * Default delay is 90 minutes, i.e. 5,400,000 ms.
 */
internal class DelayedTaskScheduler @JvmOverloads constructor(
    private val runnableScheduler: w_2,
    private val launcher: N_2,
    private val delayMillis: Long = TimeUnit.MINUTES.toMillis(90),
) {
    private val lock = Any()
    private val pendingRunnables = mutableMapOf<A_2, Runnable>()

    fun schedule(token: A_2) {
        val runnable = Runnable {
            launchToken(token)
        }
        // The runnable is recorded before it is handed on, so a cancel made right after schedule
        // can find it.
        synchronized(lock) {
            pendingRunnables[token] = runnable
        }
        runnableScheduler.a(delayMillis, runnable)
    }

    fun cancel(token: A_2) {
        val runnable = synchronized(lock) {
            pendingRunnables.remove(token)
        }
        // Null when the token was never scheduled or was already cancelled. In that case nothing
        // is passed on.
        if (runnable != null) {
            runnableScheduler.b(runnable)
        }
    }

    private fun launchToken(token: A_2) {
        launcher.c(token, 3)
    }
}
