/*
 * Robolectric tests for MainActivity's bottom-navigation sections (calendar, notifications, social
 * feed), for push messages, post links and the full-screen ad, each run against its own backend on
 * the km.backend port. section starts a new MainActivity and selects a tab, so every call loads
 * its data from the backend again; any change to backend.data or backend.events, or stopping the
 * backend, is made before the load being checked. Sessions come from logIn, and background work is
 * waited for with settle, idleFor and waitUntil.
 */
package com.alroro.application

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.activity.FullScreenAdActivity
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.CalendarFragment
import com.alroro.application.fragment.EventDetailDialog
import com.alroro.application.fragment.SocialFeedFragment
import com.alroro.application.service.KmFirebaseMessagingService
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SectionsTest {
    private val backend = startBackend()

    @After
    fun stop() = backend.stop()

    /**
     * Setting selectedItemId runs the navigation view's item-selected listener as a user tap
     * would; settle then lets the new fragment load.
     */
    private fun section(id: Int, intent: Intent? = null) = startMain(intent).apply {
        findViewById<BottomNavigationView>(R.id.activity_main_navigation).selectedItemId = id
        settle()
    }

    private fun visible(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun calendarListsTheDaysEventsAndShowsTheirDetails() {
        logIn()
        // This is today at 09:00 local time, so the event falls on the day the calendar opens on;
        // its end is one hour (3,600,000 ms) later.
        val start = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0) }.timeInMillis
        backend.events.add(JsonObject().apply {
            addProperty("id", 2); addProperty("mine_id", 1); addProperty("event_name", "Safety audit")
            addProperty("from_date", start); addProperty("till_date", start + 3_600_000); addProperty("information", "Audit of pit 1.")
        })
        val main = section(R.id.activity_main_calendar)
        // idleFor moves the main looper clock on by 600 ms, so delayed work posted there runs
        // before the day list is read.
        idleFor(600); settle()
        val events = main.findViewById<RecyclerView>(R.id.fragment_calendar_day_list)
        val row = events.row(0)
        assertEquals("Safety audit", row.findViewById<TextView>(R.id.item_event_title).text)
        row.performClick()
        settle()
        // The details open as a dialog fragment under that tag, in the calendar's child fragment
        // manager.
        val dialog = (main.current as CalendarFragment).childFragmentManager.findFragmentByTag("EventDetailsFragment") as EventDetailDialog
        val format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        assertEquals(listOf("Safety audit", format.format(Date(start)), format.format(Date(start + 3_600_000)), "Audit of pit 1."),
                listOf(R.id.dialog_eventDetail_name, R.id.dialog_eventDetail_from, R.id.dialog_eventDetail_till,
                        R.id.dialog_eventDetail_details).map { dialog.requireView().findViewById<TextView>(it).text.toString() })
        dialog.dismiss()

        // The calender menu item switches between the month view and the day list, so two clicks
        // return to the day list.
        shadowOf(main).clickMenuItem(R.id.calender)
        assertTrue(visible(main, R.id.fragment_calendar_month))
        shadowOf(main).clickMenuItem(R.id.calender)
        assertTrue(visible(main, R.id.fragment_calendar_day_container))

        val strip = main.findViewById<RecyclerView>(R.id.fragment_calendar_day)
        // Returns the day before the selected one among the laid-out children, or the day after
        // when the selected one is the first child: selected child 0 gives child 1, and selected
        // child 3 gives child 2. The selected day is found by its middle text being drawn in
        // white.
        fun dayAfterSelected(): View {
            strip.layOut()
            val days = (0 until strip.childCount).map { strip.getChildAt(it) as android.view.ViewGroup }
            val selected = days.indexOfFirst { (it.getChildAt(1) as TextView).currentTextColor == android.graphics.Color.WHITE }
            return days[if (selected > 0) selected - 1 else selected + 1]
        }
        dayAfterSelected().performClick()
        settle()
        assertTrue(visible(main, R.id.fragment_calendar_day_noEvent))
        // With the backend stopped, the request for the next day fails and a toast is expected.
        backend.stop()
        dayAfterSelected().performClick()
        settle()
        assertEquals("Unable to load events", latestToast())
    }

    @Test
    fun notificationsListTheDataOrTheEmptyView() {
        val main = section(R.id.activity_main_notifications)
        val row = main.findViewById<RecyclerView>(R.id.fragment_notification_list).row(1)
        assertEquals("Shift change", row.findViewById<TextView>(R.id.item_notification_title).text)
        assertEquals("Night shift starts at 22:00 from next week.", row.findViewById<TextView>(R.id.item_notification_content).text)
        backend.data.getAsJsonObject("data").remove("Notification")
        // With the Notification key removed, a freshly opened section is expected to show the
        // empty view.
        assertTrue(visible(section(R.id.activity_main_notifications), R.id.fragment_notification_empty))
    }

    @Test
    fun socialFeedLoadsWithTheSessionAndBackWalksItsHistory() {
        logIn()
        val main = section(R.id.activity_main_socialFeed)
        val webView = main.findViewById<WebView>(R.id.fragment_socialFeed_webView)
        assertEquals("https://app.minerhelper.example/post", shadowOf(webView).lastLoadedUrl)
        // The session key is expected as a Session cookie on the social site's domain, which
        // differs from the domain of the page loaded.
        assertTrue(CookieManager.getInstance().getCookie("https://app.minesocial.example").contains("Session=" + app.configStore.sessionKey))
        // The shadow WebView hands key events to no listener: call the fragment's own.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(webView)
        val onKey = info.javaClass.getDeclaredField("mOnKeyListener").apply { isAccessible = true }.get(info) as View.OnKeyListener
        fun back() {
            // Both the down and the up event are sent, as in a real key press, since the listener
            // may act on either one.
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
                onKey.onKey(webView, KeyEvent.KEYCODE_BACK, KeyEvent(action, KeyEvent.KEYCODE_BACK))
            settle()
        }
        webView.loadUrl("https://app.minerhelper.example/post/5")
        // The shadow reports history only when told to, so back is expected to call goBack once
        // and keep the activity open.
        shadowOf(webView).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(!main.isFinishing)
        webView.loadUrl("https://app.minerhelper.example/post")
        // On the feed's base URL, the same back key is expected to finish the activity instead.
        back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun pushMessagePostsANotificationThatOpensMain() {
        val service = Robolectric.buildService(KmFirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // A push with no "message" data is expected to post nothing.
        service.onMessageReceived(RemoteMessage.Builder("km@gcm").addData("action", "dgms.post://post/5").build())
        assertEquals(0, manager.allNotifications.size)
        service.onMessageReceived(RemoteMessage.Builder("km@gcm").addData("message", "Safety week")
                .addData("image", backend.baseUrl + "files/ad.png").addData("action", "dgms.post://post/5").build())
        val notification = manager.allNotifications.single()
        assertEquals("Safety week", notification.extras.getString("android.title"))
        // "android.picture" is Notification.EXTRA_PICTURE, so the image fetched from the backend
        // is expected to appear as a big picture.
        assertNotNull(notification.extras.get("android.picture"))
        // savedIntent is the intent that the PendingIntent wraps; it must open MainActivity with
        // the push's action as its data.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("dgms.post://post/5", intent.dataString)
    }

    @Test
    fun postLinksAndPushActionsOpenTheSocialFeed() {
        for (link in listOf("dgms.post://post/5", "khanan-mitra.post://post/6")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            // Both schemes must resolve to MainActivity through the manifest; setClass then makes
            // the intent explicit for buildActivity while keeping the data that leads to the
            // social feed.
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
            assertTrue(startMain(view.setClass(app, MainActivity::class.java)).current is SocialFeedFragment)
        }
    }

    @Test
    fun fullScreenAdShowsClosesAndRecordsTheClick() {
        startMain()
        var intent: Intent? = null
        // MainActivity starts the ad by itself; while polling, started skips and drops any other
        // started intents.
        waitUntil("the ad") { intent = started(FullScreenAdActivity::class.java); intent != null }
        val ad = start(FullScreenAdActivity::class.java, intent).get()
        val image = ad.findViewById<ImageView>(R.id.activity_fullScreenAd_content)
        assertNotNull(image.drawable)
        image.performClick()
        assertEquals("https://safety-gear.example/helmets", nextStarted()!!.dataString)
        assertTrue(ad.isFinishing)
        // The backend counts the click through a background request, so the test polls until one
        // click is recorded under key 1.
        waitUntil("the click") { backend.clicks[1] == 1 }

        val again = start(FullScreenAdActivity::class.java, intent).get()
        again.findViewById<View>(R.id.activity_fullScreenAd_btnClose).performClick()
        assertTrue(again.isFinishing)
    }
}
