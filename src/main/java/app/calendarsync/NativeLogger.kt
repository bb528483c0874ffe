/*
 * Thin wrappers over android.util.Log that swallow any exception, so logging never throws to the
 * caller. The error and warning methods pass the throwable only when one is given.
 */
package app.calendarsync

import android.util.Log

object NativeLogger {
    fun logInfo(tag: String, message: String) {
        runCatching {
            Log.i(tag, message)
        }
    }

    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        runCatching {
            if (throwable == null) {
                Log.e(tag, message)
            } else {
                Log.e(tag, message, throwable)
            }
        }
    }

    fun logWarning(tag: String, message: String, throwable: Throwable? = null) {
        runCatching {
            if (throwable == null) {
                Log.w(tag, message)
            } else {
                Log.w(tag, message, throwable)
            }
        }
    }
}
