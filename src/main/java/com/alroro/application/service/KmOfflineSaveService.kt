/*
 * Saves library items to app-specific external storage on a worker thread and records each saved
 * file in the local database. Every start intent is queued, and unless a worker is alive a
 * DownloadThread is started. The worker polls the queue, downloads the item's file, writes it as
 * title.pdf under Downloads/Library and inserts a LibraryEntity for it. The pending count,
 * progress, and running success and failure totals appear as silent notifications on one channel
 * with fixed IDs. When no intent arrives for ten seconds the worker ends, and the main thread
 * either stops the service or starts another worker.
 */
package com.alroro.application.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.LibraryJson
import com.alroro.application.model.DaoSession
import com.alroro.application.model.LibraryEntity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class KmOfflineSaveService : Service() {
    /**
     * Shared between the main thread, which offers start intents, and the worker, which polls
     * them; because the queue is unbounded, offer always succeeds.
     */
    private val mDownloadQueue = LinkedBlockingQueue<Intent>()
    /**
     * Current worker; a new one is started whenever this is null or its thread has finished.
     */
    private var mDownloadThread: DownloadThread? = null
    private lateinit var mGson: Gson
    private lateinit var mHttpClient: OkHttpClient
    private lateinit var mNotificationManager: NotificationManager
    private lateinit var mDaoSession: DaoSession

    /**
     * Running totals for the service's lifetime, never reset here, so the completion notifications
     * show cumulative counts, e.g. 3 succeeded after three downloads spread over several batches.
     */
    private var mDownloadSuccessCount = 0
    private var mDownloadFailedCount = 0

    /**
     * Runs before any onStartCommand, so the lateinit fields are set before a worker can use them.
     */
    override fun onCreate() {
        super.onCreate()
        mGson = (application as KmApplication).gson
        mHttpClient = (application as KmApplication).okHttpClient
        mDaoSession = (application as KmApplication).daoSession
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                    NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                        "Save Offline",
                                        NotificationManager.IMPORTANCE_HIGH)
            // The channel is high importance but silent, and each notification also passes a null
            // sound.
            notificationChannel.setSound(null, null)
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
    }

    override fun onStartCommand(intent: Intent,
                                flags: Int,
                                startId: Int): Int {
        addToDownloadQueue(intent)
        // If the process is killed the service is not restarted, and intents still in the
        // in-memory queue are lost.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun addToDownloadQueue(intent: Intent) {
        mDownloadQueue.offer(intent)
        // Posted after the offer, so the count normally includes this intent; e.g. two waiting
        // plus this one shows 3.
        showDownloadPendingNotification()
        if (null == mDownloadThread || !mDownloadThread!!.isAlive) {
            mDownloadThread = DownloadThread()
            mDownloadThread!!.start()
        }
    }

    private fun showDownloadPendingNotification() {
        val notification = NotificationCompat
                .Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.service_offlineSaveService_notification_downloadPending,
                                           mDownloadQueue.size))
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(null)
                .build()
        // Cancelling first and then notifying under the same ID replaces any earlier pending
        // notification.
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PENDING)
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_PENDING, notification)
    }

    private fun showDownloadCompleteNotification() {
        // Each total gets its own notification only once it is above zero, so a run with no
        // failures shows no failure notice.
        if (mDownloadSuccessCount > 0) {
            val successNotification = NotificationCompat
                    .Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.service_offlineSaveService_notification_downloadSucceeded,
                                               mDownloadSuccessCount))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setSound(null)
                    .build()
            mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_SUCCESS)
            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_SUCCESS, successNotification)
        }
        if (mDownloadFailedCount > 0) {
            val failureNotification = NotificationCompat
                    .Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.service_offlineSaveService_notification_downloadFailed,
                                               mDownloadFailedCount))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setSound(null)
                    .build()
            mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_FAILED)
            mNotificationManager.notify(NOTIFICATION_ID_DOWNLOAD_FAILED, failureNotification)
        }
    }

    /**
     * Progress is on a 0 to 100 scale; indeterminate shows a moving bar and ignores the progress
     * value.
     */
    private fun showDownloadingNotification(title: String,
                                            progress: Int,
                                            indeterminate: Boolean) {
        val notification = NotificationCompat
                .Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.service_offlineSaveService_notification_downloading,
                                           title))
                .setSmallIcon(R.drawable.ic_notification)
                .setProgress(100, progress, indeterminate)
                .setSound(null)
                .build()
        mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOADING)
        mNotificationManager.notify(NOTIFICATION_ID_DOWNLOADING, notification)
    }

    /**
     * Inner class, so it reads and writes the service's queue, counters and notification manager
     * directly.
     */
    private inner class DownloadThread : Thread() {
        override fun run() {
            while (true) {
                // Stop once no new download arrives within 10 seconds
                val intent = mDownloadQueue.poll(10, TimeUnit.SECONDS) ?: break
                // Refreshes the count after this intent was removed, e.g. 3 waiting becomes 2.
                showDownloadPendingNotification()
                // An intent without the library extra is taken from the queue and skipped without
                // touching the counters.
                if (intent.hasExtra(PARAM_LIBRARY_ITEM)) {
                    // The extra holds the item as a JSON string, which Gson turns into a
                    // LibraryJson.
                    val libraryJson = mGson.fromJson(intent.getStringExtra(PARAM_LIBRARY_ITEM),
                                                     LibraryJson::class.java)
                    // The bar stays indeterminate until the first block is written.
                    showDownloadingNotification(libraryJson.title!!, 0, true)
                    // Set true only after the file is closed and its database row is written;
                    // every other outcome counts as a failure.
                    var status = false
                    var response: Response? = null
                    var outStream: FileOutputStream? = null
                    try {
                        val request = Request.Builder().url(libraryJson.file).get().build()
                        response = mHttpClient.newCall(request).execute()
                        if (response.isSuccessful) {
                            val body = response.body!!
                            val inStream = body.byteStream()
                            // App-specific external storage; mkdir creates only the final Library
                            // level beneath it.
                            val directory = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                                 "Library")
                            if (!directory.exists()) {
                                directory.mkdir()
                            }
                            // Named after the title, so an item with the same title overwrites an
                            // earlier file.
                            val outFile = File(directory,
                                               libraryJson.title + ".pdf")
                            // Rejects titles that resolve outside Library, e.g. "../x" giving a
                            // path one level up. The IOException lands in the outer catch and
                            // counts as a failure.
                            if (!outFile.canonicalPath.startsWith(directory.canonicalPath + File.separator)) {
                                throw IOException("Invalid file name")
                            }
                            outStream = FileOutputStream(outFile)
                            val buffer = ByteArray(1024)
                            var remainingBytes = body.contentLength()
                            var progress: Long = 0
                            // An unknown length (-1, as in a chunked answer) never counts down to
                            // 0, so the file is then read to the end of the stream.
                            while (remainingBytes != 0L) {
                                // Reads at most 1024 bytes per pass and redraws the progress
                                // notification after each one.
                                val bytesRead = inStream.read(buffer)
                                if (bytesRead == -1) break
                                outStream.write(buffer, 0, bytesRead)
                                remainingBytes -= bytesRead.toLong()
                                progress += bytesRead.toLong()
                                // Percent of Content-Length written so far. For example, 512000 of
                                // 1024000 bytes gives 50. With no Content-Length the bar is
                                // indeterminate.
                                showDownloadingNotification(libraryJson.title!!,
                                                            (progress * 100 / body.contentLength()).toInt(),
                                                            body.contentLength() < 0)
                            }

                            // Closing the streams and writing the database row share one try, so
                            // an IOException in any of them leaves status false.
                            try {
                                outStream.close()
                                inStream.close()
                                val libraryEntity = LibraryEntity(libraryJson.id!!,
                                                                  libraryJson.category,
                                                                  libraryJson.title!!,
                                                                  "")
                                libraryEntity.file = Uri.fromFile(outFile).toString()
                                mDaoSession.libraryEntityDao.insertOrReplace(libraryEntity)
                                status = true
                            } catch (ignore: IOException) { }
                        }
                    } catch (ignore: IOException) {
                    } finally {
                        // Closed on every path, a failure part way included.
                        outStream?.close()
                        response?.close()
                    }
                    // Each library intent that reaches this point adds one to exactly one of the
                    // two totals.
                    if (!status) {
                        mDownloadFailedCount++
                    } else {
                        mDownloadSuccessCount++
                    }
                    mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOADING)
                    showDownloadCompleteNotification()
                }
                // Checked after every intent, library or not; while more intents wait, the pending
                // notification stays.
                if (mDownloadQueue.size == 0) {
                    mNotificationManager.cancel(NOTIFICATION_ID_DOWNLOAD_PENDING)
                }
            }
            // Decided on the main thread, where start intents are queued: one that came after the
            // poll timed out, while this worker still counted as alive, gets a new worker.
            Handler(Looper.getMainLooper()).post {
                // An empty queue ends the service; otherwise the intent that arrived late is
                // handled by a fresh worker.
                if (mDownloadQueue.isEmpty()) {
                    stopSelf()
                } else {
                    mDownloadThread = DownloadThread()
                    mDownloadThread!!.start()
                }
            }
        }
    }

    companion object {
        /**
         * Callers put the library item here as a JSON string; it is the only extra the worker
         * reads.
         */
        const val PARAM_LIBRARY_ITEM = "libraryItem"

        private const val NOTIFICATION_CHANNEL_ID = "offlineSave"
        /**
         * Fixed IDs give each notification kind one slot, so every update replaces the last one of
         * its kind.
         */
        private const val NOTIFICATION_ID_DOWNLOADING = 2001
        private const val NOTIFICATION_ID_DOWNLOAD_PENDING = 2002
        private const val NOTIFICATION_ID_DOWNLOAD_SUCCESS = 2003
        private const val NOTIFICATION_ID_DOWNLOAD_FAILED = 2004
    }
}
