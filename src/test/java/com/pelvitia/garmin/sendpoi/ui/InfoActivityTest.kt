/*
 * Robolectric tests of the log screen and of the logger it drives, using the real LogPreferences
 * and Logger and checking log.txt in the external cache directory. The first test reaches
 * InfoActivity the way a user does, through the more button of SendPOIActivity, then walks through
 * enable, write, send and remove. The second shows that writes are dropped while logging is off,
 * and shows the line format.
 */
package com.pelvitia.garmin.sendpoi.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import app.log.LogPreferences
import app.log.Logger
import com.pelvitia.garmin.sendpoi.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {

  private val app = RuntimeEnvironment.getApplication()

  private fun logFile() = File(app.externalCacheDir, "log.txt")

  @Test
  fun theInfoScreenKeepsTheSettingAndMailsOrRemovesTheLog() {
    val main = Robolectric.buildActivity(SendPOIActivity::class.java).setup().get()
    main.findViewById<View>(R.id.more).performClick()
    // The intent SendPOIActivity started is replayed, so InfoActivity gets exactly what the more
    // button sent.
    val controller = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    val info = controller.get()
    val enableLog = info.findViewById<CheckBox>(R.id.enable_log)
    val removeLog = info.findViewById<Button>(R.id.remove_log)
    val sendLog = info.findViewById<Button>(R.id.send_log)
    assertFalse(enableLog.isChecked)
    assertFalse(sendLog.isEnabled)

    enableLog.performClick()
    assertTrue(LogPreferences.isLogEnabled(app))
    Logger.Companion.logError(app, "first entry")
    // Pausing and resuming reruns onResume, which reads the log again; without it the buttons
    // would keep their state from onCreate.
    controller.pause().resume()
    assertTrue(sendLog.isEnabled && removeLog.isEnabled)

    sendLog.performClick()
    val chooser = shadowOf(info).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    // The message is formatted with "@" as its second argument and cut there, so only the text
    // before that argument is compared.
    assertTrue(text, text.startsWith(app.getString(R.string.message_log, "1.3.3", "@", "", "", "").substringBefore("@")))
    assertTrue(text, text.contains("-> LogUtil : first entry"))
    assertFalse(logFile().exists())
    assertFalse(sendLog.isEnabled)

    Logger.Companion.logError(app, "second entry")
    controller.pause().resume()
    removeLog.performClick()
    assertFalse(logFile().exists())
    assertFalse(removeLog.isEnabled)
  }

  @Test
  fun theLoggerWritesOnlyWhileEnabled() {
    Logger.Companion.writeLog(app, "Tag", "hidden")
    assertFalse(logFile().exists())
    assertTrue(Logger.Companion.isLogEmpty(app))

    LogPreferences.setLogEnabled(app, true)
    Logger.Companion.writeLog(app, "Tag", "one")
    Logger.Companion.logError(app, "two")

    val lines = logFile().readLines()
    assertEquals(3, lines.size)
    // The log opens with an empty line. Each entry is the version, a timestamp to the millisecond,
    // then "-> tag : message", and logError writes under the tag LogUtil.
    assertEquals("", lines[0])
    assertTrue(lines[1], lines[1].matches(Regex("1\\.3\\.3 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} -> Tag : one")))
    assertTrue(lines[2], lines[2].endsWith(" -> LogUtil : two"))
    assertFalse(Logger.Companion.isLogEmpty(app))
  }
}
