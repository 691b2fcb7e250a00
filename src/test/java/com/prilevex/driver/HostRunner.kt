package com.prilevex.driver

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README): runs the app under Robolectric, with [Device] playing the device, the
 * OS and the JS side, one line of the file that -Dcalls names at a time. Left out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class HostRunner {
  @Test
  fun run() {
    val device = Device()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("MainActivity: main component \"${activity.reactActivityDelegate.mainComponentName}\", " +
      "AppTheme applied: ${activity.themeResId == R.style.AppTheme}")
    for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
      println("> $line")
      val words = line.trim().split(Regex("\\s+")).map { if (it == "\"\"") "" else it }
      when (words[0]) {
        "grant" -> device.grant()
        "fix" -> device.fix(words[1].toDouble(), words[2].toDouble(), words.getOrNull(3)?.toFloat())
        "wait" -> Thread.sleep(words[1].toLong())
        "back" -> {
          activity.onBackPressed()
          println(if (activity.isFinishing) "finished" else "task moved back: ${shadowOf(activity).isTaskMovedToBack}")
        }
        else -> println(device.call(words[0], *words.drop(1).toTypedArray()))
      }
      device.playOs().forEach(::println)
    }
  }
}
