/*
 * Turns push data messages into notifications that open MainActivity. onMessageReceived reads the
 * "message", "action" and "image" keys, fetches any image through the application's OkHttpClient
 * with getBitmapFromUrl, then passes everything to sendNotification. That method makes sure the
 * default channel exists and builds a one-shot pending intent carrying the action as a data URI.
 * It posts under a fresh counter ID, so earlier notifications are kept.
 */
package com.alroro.application.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.MainActivity

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Request

class KmFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Source of notification IDs, which also serve as pending-intent request codes;
     * incrementAndGet makes the first one 1, and a new service instance starts again from 1.
     */
    private val mNotificationIdGenerator = AtomicInteger(0)

    /**
     * Only a data payload with a "message" key leads to a notification; any other message is
     * dropped. Any image is downloaded here, blocking, before the notification is built.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title = remoteMessage.data["message"]
        val action = remoteMessage.data["action"]
        val imageUrl = remoteMessage.data["image"]
        if (title != null) {
            var notificationImageBitmap: Bitmap? = null
            if (imageUrl != null) {
                notificationImageBitmap = getBitmapFromUrl(imageUrl)
            }
            sendNotification(title, action, notificationImageBitmap)
        }
    }

    private fun sendNotification(messageBody: String,
                                 action: String?,
                                 imageBitmap: Bitmap?) {
        val context: Context = this
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The action string becomes the intent's data URI, so MainActivity receives it through
        // getData; without an action the activity opens with no data.
        if (action != null) {
            intent.data = Uri.parse(action)
        }
        // FLAG_ONE_SHOT lets this pending intent be sent only once; from API 31 a mutability flag
        // is required. The notification ID is the request code, so each notification has its own.
        val notificationId = mNotificationIdGenerator.incrementAndGet()
        val pendingIntent = PendingIntent.getActivity(
                context, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Re-creating the same channel ID with unchanged values
        // has no effect, so this may run for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    NotificationChannel(
                            CHANNEL_DEFAULT_ID,
                            CHANNEL_DEFAULT_NAME,
                            NotificationManager.IMPORTANCE_DEFAULT
                    )
            )
        }
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A downloaded image expands the notification as a big picture; with a null style the
        // notification stays plain text.
        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_DEFAULT_ID)
                .setStyle(
                        if (imageBitmap != null)
                            NotificationCompat.BigPictureStyle()
                                    .bigPicture(imageBitmap)
                        else
                            null
                )
                .setAutoCancel(true)
                .setContentTitle(messageBody)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        notificationManager.notify(
                notificationId,
                notificationBuilder.build()
        )
    }

    /**
     * Returns null when the request fails with an IOException, when the status is not 2xx, or when
     * BitmapFactory cannot decode the bytes. The call blocks until the whole body is read.
     */
    private fun getBitmapFromUrl(imageUrl: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val app = application as KmApplication
            val client = app.okHttpClient
            val request = Request.Builder().url(imageUrl).get().build()
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body!!
                bitmap = BitmapFactory.decodeStream(responseBody.byteStream())
            }
            response.close()
        } catch (ignore: IOException) { }
        return bitmap
    }

    companion object {
        /**
         * Both the channel ID and its user-visible name are fixed, so every push notification
         * lands in the same channel.
         */
        private const val CHANNEL_DEFAULT_ID = "default"
        private const val CHANNEL_DEFAULT_NAME = "Default"
    }
}
