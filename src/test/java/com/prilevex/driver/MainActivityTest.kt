/*
 * Checks MainActivity as Robolectric builds it: its theme and main component, and that a back
 * press finishes the activity at the run's SDK level but moves the task back once SDK_INT reads R.
 */
package com.prilevex.driver

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()

  @Test
  fun opensWithAppThemeAndMainComponent() {
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
  }

  @Test
  fun backMovesTaskBackUpToApi30AndFinishesAbove() {
    activity.onBackPressed()
    assertTrue(activity.isFinishing)

    val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // SDK_INT changes only after second is built, so only its back press sees API 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    second.onBackPressed()
    assertTrue(shadowOf(second).isTaskMovedToBack)
  }
}
