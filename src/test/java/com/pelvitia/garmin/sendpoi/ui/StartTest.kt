package com.pelvitia.garmin.sendpoi.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun launcherOpensTheMapScreen() {
    val context = RuntimeEnvironment.getApplication()
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    val activity = Robolectric.buildActivity(SendPOIActivity::class.java, launch).setup().get()
    dump(activity.window.decorView, 0)
  }

  private fun dump(v: View, depth: Int) {
    println("  ".repeat(depth) + v.javaClass.simpleName + " " + (if (v.id > 0) v.resources.getResourceEntryName(v.id) else "") + " vis=" + v.visibility)
    if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
  }
}
