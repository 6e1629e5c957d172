package com.alroro.application

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, for the README's start command (not part of the test run):
 * the launcher activity from the manifest, through to MainActivity, against the backend stand-in.
 * Prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val backend = startBackend()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        show(splash)
        var main: android.content.Intent? = null
        waitUntil("MainActivity") { idleFor(100); main = nextStarted(); main != null }
        val activity = start(Class.forName(main!!.component!!.className) as Class<Activity>, main).get()
        waitUntil { idleFor(100); true }
        show(activity)
        backend.stop()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}: ${activity.title}")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) println("  [${view.text}]")
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
    }
}
