package com.alroro.application

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.alroro.application.activity.FullScreenAdActivity
import com.alroro.application.activity.MainActivity
import com.sun.net.httpserver.HttpServer
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A fresh backend stand-in on the port that the km.backend setting names. */
fun startBackend() = BackendStandIn(port = URI(System.getProperty("km.backend")).port)

/**
 * Stops the stand-in and takes its port: requests made in the block wait there. When it ends,
 * each gets the answer as a 200 body or, with none, a 500, and the tasks waiting on them finish.
 */
fun BackendStandIn.heldPort(answer: String? = null, block: () -> Unit) {
    stop()
    val released = CountDownLatch(1)
    val handlers = Executors.newCachedThreadPool()
    val held = HttpServer.create(InetSocketAddress("127.0.0.1", URI(System.getProperty("km.backend")).port), 0).apply {
        executor = handlers
        createContext("/") { exchange ->
            released.await()
            val body = answer.orEmpty().toByteArray()
            exchange.sendResponseHeaders(if (answer != null) 200 else 500, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    block()
    released.countDown()
    CountDownLatch(1).apply { AsyncTask.SERIAL_EXECUTOR.execute(::countDown) }.await(15, TimeUnit.SECONDS)
    held.stop(0)
    handlers.shutdown()
    settle()
}

val app: KmApplication get() = RuntimeEnvironment.getApplication() as KmApplication

/** Runs the main looper until the condition holds: AsyncTasks work on background threads. */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Logs in at the stand-in as the login screen does and stores the session key. */
fun logIn(username: String = "ramesh", password: String = "coal123") {
    val connection = URI(System.getProperty("km.backend") + "api/login").toURL().openConnection() as java.net.HttpURLConnection
    connection.doOutput = true
    connection.outputStream.use { it.write("username=$username&password=$password".toByteArray()) }
    val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    app.configStore.sessionKey = org.json.JSONObject(body).getString("Login_Key")
}

fun <T : Activity> start(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup()

/** The next started activity, passing over the full-screen ad that MainActivity shows. */
fun nextStarted(): Intent? = started { it.component?.className != FullScreenAdActivity::class.java.name }

fun started(type: Class<*>): Intent? = started { it.component?.className == type.name }

private fun started(wanted: (Intent) -> Boolean): Intent? {
    while (true) {
        val intent = shadowOf(app).nextStartedActivity ?: return null
        if (wanted(intent)) return intent
    }
}

fun startMain(intent: Intent? = null): MainActivity = start(MainActivity::class.java, intent).get().also { settle() }

/** Lets pending tasks and transactions run. */
fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(150)
    idleFor(10)
}

val MainActivity.current: Fragment get() = supportFragmentManager.findFragmentById(R.id.activity_main_container)!!

/** Taps a section of the grid that shows in the container. */
fun MainActivity.tapSection(position: Int): Fragment {
    (current.requireView().findViewById(R.id.fragment_about_list) ?: current.requireView().findViewById<RecyclerView>(android.R.id.list))
            .row(position).performClick()
    settle()
    return current
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun Activity.text(id: Int) = (findViewById<View>(id) as android.widget.TextView).text.toString()

fun View.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** The row at that position, once it has loaded. */
fun RecyclerView.row(position: Int): View {
    waitUntil("row $position") { layOut(); findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun ListView.tap(position: Int) = performItemClick(adapter.getView(position, null, this), position, position.toLong())

fun ListView.longTap(position: Int) = onItemLongClickListener.onItemLongClick(this, adapter.getView(position, null, this), position, position.toLong())
