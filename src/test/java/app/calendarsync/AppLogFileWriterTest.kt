/*
 * Checks AppLogFileWriter on a real file in the app's files dir. A log one byte past 512 KiB keeps
 * only its last 256 KiB before the new timestamped line. A directory in the file's place makes
 * appendLog neither throw nor replace it.
 */
package app.calendarsync

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLogFileWriterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val file = File(app.filesDir, "app-logs.txt")

  @Test
  fun appendsTimestampedLinesAndKeepsTheLastQuarterMebibytePastTheLimit() {
    val tail = ByteArray(256 * 1024) { ('a' + it % 26).code.toByte() }
    // 512 KiB + 1 bytes in all: x filler ending in the 256 KiB a-to-z tail.
    file.writeBytes(ByteArray(512 * 1024 + 1 - tail.size) { 'x'.code.toByte() } + tail)

    AppLogFileWriter.appendLog(app, "Tag", "message")

    val text = file.readText()
    assertEquals(String(tail), text.substring(0, tail.size))
    assertTrue(Regex("""\[NATIVE] \[\d{4}-\d\d-\d\dT[^]]+Z] Tag: message\n""").matches(text.substring(tail.size)))

    AppLogFileWriter.appendLog(app, "Tag", "second")
    assertTrue(file.readText().startsWith(String(tail)))
  }

  @Test
  fun ioErrorsNeverReachTheCaller() {
    file.mkdirs()
    AppLogFileWriter.appendLog(app, "Tag", "message")
    assertTrue(file.isDirectory)
  }
}
