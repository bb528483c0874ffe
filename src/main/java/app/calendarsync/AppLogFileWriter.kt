/*
 * Appends timestamped log lines to a file in the app's private files directory and caps its size.
 * Each append first trims the file: once it is past 512 KiB, only its newest 256 KiB of bytes are
 * kept, and then the new line is added. Appends are synchronized on the object, and any exception
 * thrown while trimming or writing is swallowed.
 */
package app.calendarsync

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant

object AppLogFileWriter {
    private const val logFileName = "app-logs.txt"
    private const val maxLogBytes = 512 * 1024
    private const val trimmedBytes = 256 * 1024

    // Once the file grows past maxLogBytes, only its last trimmedBytes are kept.
    private fun trimLogFile(file: File) {
        if (!file.exists()) {
            return
        }

        val fileLength = file.length()
        if (fileLength <= maxLogBytes) {
            return
        }

        // Example: a 600 KiB file gives startOffset 344 KiB, so bytes 344 to 600 KiB replace the
        // whole file. The cut is by byte offset, so the kept text may begin mid-line.
        val bytesToKeep = minOf(trimmedBytes, fileLength.toInt())
        val startOffset = (fileLength - bytesToKeep).coerceAtLeast(0)
        val retainedBytes = RandomAccessFile(file, "r").use { randomAccessFile ->
            randomAccessFile.seek(startOffset)
            ByteArray((fileLength - startOffset).toInt()).also { trimmedContent ->
                randomAccessFile.readFully(trimmedContent)
            }
        }

        file.writeBytes(retainedBytes)
    }

    @Synchronized
    fun appendLog(context: Context, tag: String, message: String) {
        runCatching {
            val file = File(context.filesDir, logFileName)
            trimLogFile(file)
            val timestamp = Instant.now().toString()
            file.appendText("[NATIVE] [$timestamp] $tag: $message\n")
        }
    }
}
