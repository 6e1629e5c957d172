/*
 * Fetches one advertisement for a placement on a background AsyncTask: first the ad data through
 * the advertisement API, then its image through the shared OkHttp client, decoded into a Bitmap.
 * On success both are stored and the listener hears adLoaded on the main thread; any failure
 * reports adLoadFailed. showAd does nothing until a load has succeeded since the last requestAd.
 * It then launches the full-screen activity and hands over the bitmap through a companion map
 * keyed by ad id.
 */
package com.alroro.application.util

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import com.alroro.application.KmApplication
import com.alroro.application.activity.FullScreenAdActivity
import com.alroro.application.json.Advertisement
import okhttp3.Request
import java.io.IOException
import java.net.HttpURLConnection

class AdManager(private val application: KmApplication, private val placementId: String) {
    private val mAdvertisementApi = application.kmApi.advertisementApi
    private var mOkHttpClient = application.okHttpClient
    /**
     * Written by the background task and read by showAd; the ad and its image are set together,
     * only after both have loaded.
     */
    private var mAdvertisement: Advertisement? = null
    private var mAdvertisementImage: Bitmap? = null

    var adListener: AdListener? = null

    fun requestAd() {
        // Clearing only the ad makes showAd a no-op while this load runs or if it fails, even
        // though the previous bitmap stays in mAdvertisementImage.
        mAdvertisement = null
        AdLoadTask().execute()
    }

    fun showAd() {
        val advertisement = mAdvertisement
        val image = mAdvertisementImage
        if (advertisement != null && image != null) {
            // Intent extras carry only the id, so the bitmap is passed through the static cache
            // under the same id as the PARAM_ID extra.
            addToCache(advertisement.id, image)
            application.startActivity(Intent(application, FullScreenAdActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra(FullScreenAdActivity.PARAM_ID, advertisement.id)
                putExtra(FullScreenAdActivity.PARAM_URL, advertisement.clickUrl)
            })
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class AdLoadTask : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean = try {
            val response = this@AdManager.mAdvertisementApi.getAdvertisement(placementId).execute()
            // Requiring exactly 200, not just any 2xx, keeps a reply without a body, such as 204,
            // from reaching the body() read.
            if (response.isSuccessful && response.code() == HttpURLConnection.HTTP_OK) {
                val advertisement = response.body()!!
                val imageResponse = mOkHttpClient.newCall(Request.Builder().url(advertisement.imageUrl).get().build()).execute()
                if (imageResponse.isSuccessful) {
                    // decodeStream yields null when the bytes are not a decodable image, and that
                    // ends as a failed load; use closes the stream either way.
                    val image = imageResponse.body!!.byteStream().use { BitmapFactory.decodeStream(it) }
                    if (image != null) {
                        this@AdManager.mAdvertisement = advertisement
                        this@AdManager.mAdvertisementImage = image
                        true
                    } else {
                        false
                    }
                } else {
                    // This body is never read, so the response is closed here to release its
                    // connection.
                    imageResponse.close()
                    false
                }
            } else {
                false
            }
        } catch (ignored: IOException) {
            false
        }

        /**
         * Runs on the main thread; a false or null result reports failure.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            if (result == true) {
                adListener?.adLoaded()
            } else {
                adListener?.adLoadFailed()
            }
        }
    }

    companion object {
        private val sBitmapCache = mutableMapOf<Int, Bitmap>()
        fun addToCache(id: Int, bitmap: Bitmap) {
            sBitmapCache[id] = bitmap
        }
        /**
         * Removing on read hands each bitmap out once; an unknown id gives null.
         */
        fun retrieveAndRemove(id: Int): Bitmap? {
            val bitmap = sBitmapCache[id]
            sBitmapCache.remove(id)
            return bitmap
        }
    }
}
