/*
 * Robolectric tests that drive MainActivity's home grid (About us, Library, Accidental statistics,
 * Mine profile and the employee list under Profile) against an HTTP backend that each test starts
 * on the port named by the km.backend property. Each step goes through tapSection, which clicks a
 * row in the container and settles the looper, so results are read from main.current, view texts,
 * the latest toast or the next started intent. Some tests edit backend.data in place to reach the
 * empty paths, and heldPort keeps requests waiting until the screen has been left.
 */
package com.alroro.application

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.HomeFragment
import com.alroro.application.fragment.PdfViewFragment
import com.alroro.application.fragment.WebViewFragment
import com.alroro.application.fragment.about.AboutItemFragment
import com.alroro.application.fragment.about.library.LibraryContentFragment
import com.alroro.application.fragment.about.profile.MineEmployeeListFragment
import com.alroro.application.json.LibraryJson
import com.alroro.application.service.KmOfflineSaveService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class HomeGridTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own backend, and
     * stop in the After method frees the port before the next test binds it.
     */
    private val backend = startBackend()

    @After
    fun stop() = backend.stop()

    /**
     * Reads the adapter's items rather than row views, so it works before the list lays anything
     * out; every item must be a LibraryJson or the cast fails.
     */
    private fun titles(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as LibraryJson).title }

    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun aboutUsShowsEachSectionAsHtmlOrTheToast() {
        val main = startMain()
        // The first tap opens About us from the home grid; each later tap picks an entry of its
        // list.
        main.tapSection(0)
        assertTrue(main.tapSection(0) is AboutItemFragment)
        assertEquals("The society brings mine workers together for safety and welfare.", main.text(R.id.fragment_aboutItem_title))
        main.onBackPressed(); settle()
        assertTrue(main.tapSection(1) is AboutItemFragment)
        assertEquals("Zero harm in every mine.", main.text(R.id.fragment_aboutItem_title).trim())
        main.onBackPressed(); settle()
        // Drops the first About entry from the served data; after this, the tap at 0 is expected
        // to show the toast and open no item screen.
        backend.data.getAsJsonObject("data").getAsJsonArray("About").remove(0)
        assertTrue(main.tapSection(0) !is AboutItemFragment)
        assertEquals("No information available", latestToast())
        // Left while it loads: the answer comes after the screen has gone.
        backend.heldPort(backend.data["data"].toString()) { main.tapSection(1); main.onBackPressed() }
        // The held answer reaches the task only after back has returned to the home grid, and the
        // home grid must still be in the container.
        assertTrue(main.current is HomeFragment)
    }

    @Test
    fun libraryListsACategoryAndOpensAnItemInTheViewer() {
        val main = startMain()
        main.tapSection(2)
        main.tapSection(0) as LibraryContentFragment
        val list = main.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("Mines Act", "Coal Mines Regulations"), titles(list))
        assertEquals("Act/Rule/Regulation", main.title)
        list.tap(0)
        settle()
        val viewer = main.current as WebViewFragment
        assertEquals("Mines Act", main.title)
        val url = shadowOf(viewer.requireView().findViewById<WebView>(R.id.fragment_webView_webView)).lastLoadedUrl
        // The viewer is expected to load the embedded Drive viewer, with the item's file URL
        // (built from the backend base URL) percent-encoded by Uri.encode as its url parameter.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=" +
                Uri.encode(backend.baseUrl + "files/mines-act.pdf"), url)
        // Two backs leave the viewer and then the category list; during heldPort with no answer,
        // every request gets a 500 once the category has been reopened and left.
        main.onBackPressed(); main.onBackPressed(); settle()
        backend.heldPort { main.tapSection(0); main.onBackPressed() }
        assertTrue(main.current !is LibraryContentFragment)
    }

    /**
     * Starts the service as a start request would: the item goes in as Gson JSON under
     * PARAM_LIBRARY_ITEM, and onStartCommand runs with flags 0 and start id 1. Robolectric does
     * not run started services by itself, so this drives the service directly and returns the
     * instance.
     */
    private fun saveOffline(item: LibraryJson): KmOfflineSaveService {
        val intent = Intent(app, KmOfflineSaveService::class.java).putExtra(KmOfflineSaveService.PARAM_LIBRARY_ITEM, app.gson.toJson(item))
        return Robolectric.buildService(KmOfflineSaveService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * "android.title" is the key of Notification.EXTRA_TITLE, so this lists the titles of all
     * posted notifications.
     */
    private fun notificationTitles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.map { it.extras.getString("android.title") }

    @Test
    fun saveOfflineStoresTheCopyThatThenListsOfflineAndOpens() {
        val main = startMain()
        main.tapSection(2)
        main.tapSection(0)
        var list = main.findViewById<ListView>(android.R.id.list)
        // A long tap opens the item's action menu; when online, it holds two entries, and the
        // second one starts the download service.
        list.longTap(0)
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, menu.listView.adapter.count)
        menu.listView.performItemClick(null, 1, 1)
        settle()
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(KmOfflineSaveService::class.java, started).create().startCommand(0, 1)
        waitUntil("download") { "1 saved for offline use" in notificationTitles() }
        val saved = File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "Library/Mines Act.pdf")
        // %PDF is the header a PDF file starts with, so this checks that a PDF body was written
        // and not some other response.
        assertTrue(saved.readText().startsWith("%PDF"))
        assertEquals(1, app.daoSession.libraryEntityDao.loadAll().size)

        // A title with a parent-directory step would resolve to escape.pdf in the Downloads
        // directory; instead, the save is expected to be reported as failed and no such file is
        // written.
        saveOffline(LibraryJson().apply { id = 99; title = "../escape"; file = backend.baseUrl + "files/mines-act.pdf" })
        waitUntil("failure") { "1 downloads failed" in notificationTitles() }
        assertFalse(File(saved.parentFile!!.parentFile, "escape.pdf").exists())

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the category is expected to list only the copies saved in the
        // local database and to say so in a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        main.onBackPressed(); settle()
        main.tapSection(0)
        list = main.findViewById(android.R.id.list)
        assertEquals(listOf("Mines Act"), titles(list))
        assertEquals("Offline: showing saved copies", latestToast())
        list.longTap(0)
        // Offline, the menu keeps a single entry, and a tap opens the saved file in the in-app PDF
        // view instead of the web viewer.
        assertEquals(1, (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.count)
        list.tap(0)
        settle()
        assertTrue(main.current is PdfViewFragment)
        waitUntil("pages") { main.findViewById<LinearLayout>(R.id.fragment_pdfView_pages).childCount == 2 }

        // Sent in chunks, with no length, it is saved whole.
        val pdf = File("stubs/server/files/mines-act.pdf").readBytes()
        val chunked = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A response length of 0 in sendResponseHeaders makes the JDK server send the body
            // chunked, with no Content-Length header.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { body -> body.write(pdf) } }
            start()
        }
        saveOffline(LibraryJson().apply { id = 98; title = "Chunked"; file = "http://127.0.0.1:${chunked.address.port}/act.pdf" })
        waitUntil("chunked download") { app.daoSession.libraryEntityDao.loadAll().size == 2 }
        chunked.stop(0)
        assertEquals(pdf.size.toLong(), File(saved.parentFile, "Chunked.pdf").length())
    }

    @Test
    fun accidentalStatisticsListsTheLinksByTitle() {
        val main = startMain()
        main.tapSection(3)
        val list = main.findViewById<ListView>(android.R.id.list)
        assertEquals(listOf("Accidents in 2024", "Accidents in 2025"), (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.item_about_title).text.toString()
        })
    }

    @Test
    fun mineProfileSortsSearchesAndOpensAProfile() {
        val main = startMain()
        main.tapSection(4)
        val list = main.findViewById<RecyclerView>(R.id.fragment_mineProfile_list)
        // The expected order is by name ignoring case: a plain string sort would put the two
        // capitalised names before the one that starts with a lowercase b.
        assertEquals(listOf("bokaro open cast", "Jharia Colliery", "Sonepur Bazari"), list.texts(android.R.id.text1))
        main.findViewById<EditText>(R.id.fragment_mineProfile_search).setText("SONE")
        assertEquals(listOf("Sonepur Bazari"), list.texts(android.R.id.text1))
        list.row(0).performClick()
        assertEquals("Mine profile not available.", latestToast())
        main.findViewById<EditText>(R.id.fragment_mineProfile_search).setText("jharia")
        list.row(0).performClick()
        settle()
        val viewer = main.current as WebViewFragment
        assertEquals("Jharia Colliery", main.title)
        assertTrue(shadowOf(viewer.requireView().findViewById<WebView>(R.id.fragment_webView_webView)).lastLoadedUrl
                .endsWith(Uri.encode("https://mines.example/profile/jharia")))
    }

    @Test
    fun employeeListSearchesAndContactsAnEmployee() {
        // The employee list needs a session key, which logIn fetches from the backend and stores
        // in configStore.
        logIn()
        val main = startMain()
        main.tapSection(1)
        main.tapSection(0)
        val list = main.findViewById<RecyclerView>(R.id.fragment_mineEmployeeList_list)
        assertEquals(listOf("Ramesh Kumar", "Sunita Devi", "Anil Singh"), list.texts(R.id.item_employee_name))
        main.findViewById<EditText>(R.id.fragment_mineEmployeeList_search).setText("SUN")
        assertEquals(listOf("Sunita Devi"), list.texts(R.id.item_employee_name))
        list.row(0).performClick()
        // Intent does not override equals, so both intents are compared through their toUri
        // strings; an employee with only a phone number is dialled at once.
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:9800000002")).toUri(0), nextStarted()!!.toUri(0))
        main.findViewById<EditText>(R.id.fragment_mineEmployeeList_search).setText("anil")
        list.row(0).performClick()
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("anil@jharia.example", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.schemeSpecificPart)
        main.findViewById<EditText>(R.id.fragment_mineEmployeeList_search).setText("")
        // With the search cleared, the first employee has both a phone number and an email, so the
        // tap gives a dialog of two choices; the first choice dials.
        list.row(0).performClick()
        val both = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, both.listView.adapter.count)
        both.listView.performItemClick(null, 0, 0)
        settle()
        assertEquals("tel:9800000001", nextStarted()!!.data.toString())
        main.onBackPressed(); settle()
        backend.heldPort { main.tapSection(0); main.onBackPressed() }
        assertTrue(main.current !is MineEmployeeListFragment)
    }
}
