/*
 * Checks the launch path: the package's launcher intent names SplashActivity, which is expected to
 * start MainActivity once it has run; the full-screen ad is skipped while waiting for that start.
 * The recorded intent is then run as MainActivity, whose home grid must list the six sections in
 * this order.
 */
package com.alroro.application

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.activity.MainActivity
import com.alroro.application.activity.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val backend = startBackend()

    @After
    fun stop() = backend.stop()

    @Test
    fun launcherOpensMainActivityWithTheHomeGrid() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        var main: Intent? = null
        // Each poll moves the looper clock on by 100 ms, so delayed work in the splash screen gets
        // a chance to run.
        waitUntil("MainActivity") { idleFor(100); main = nextStarted(); main != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)

        val activity = start(MainActivity::class.java, main).get()
        val grid = activity.findViewById<RecyclerView>(R.id.fragment_about_list)
        val sections = (0 until grid.adapter!!.itemCount).map {
            grid.row(it).findViewById<TextView>(R.id.item_about_section_text).text.toString()
        }
        assertEquals(listOf("About us", "Profile", "Library", "Accidental statistics", "Mine profile", "Checklist"), sections)
    }
}
