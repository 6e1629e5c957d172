/*
 * Shows a full-screen ad image and handles the two taps on it. The image is the bitmap that
 * AdManager.retrieveAndRemove returns for the "id" extra. The close button just finishes the
 * activity. Tapping the image does three things: it starts a background task that reports the
 * click for that id, opens the "url" extra with an ACTION_VIEW intent, and finishes the activity.
 */
package com.alroro.application.activity

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.util.AdManager
import com.alroro.application.util.WebApi
import java.io.IOException

class FullScreenAdActivity: AppCompatActivity() {
    companion object {
        const val PARAM_ID = "id"
        const val PARAM_URL = "url"
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_screen_ad)

        findViewById<View>(R.id.activity_fullScreenAd_btnClose).run {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                finish()
            }
        }

        findViewById<ImageView>(R.id.activity_fullScreenAd_content).run {
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // The click report runs on a task that is not awaited, so the viewer opens and the
                // activity finishes straight away. The task keeps only the application and the id,
                // not this activity.
                RecordClickTask(application as KmApplication, intent.extras!![PARAM_ID] as Int).execute()
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(intent.extras!![PARAM_URL] as String)
                    startActivity(this)
                }
                finish()
            }
            // The caller must supply both extras. The `!!` throws if the intent has no extras, and
            // the casts throw if "id" is not an Int or "url" is not a String.
            val id = intent.extras!![PARAM_ID] as Int
            setImageBitmap(AdManager.retrieveAndRemove(id))
        }
    }

    private class RecordClickTask internal constructor(
        kmApplication: KmApplication,
        private val advertisementId: Int
    ) : AsyncTask<Void?, Void?, Void?>() {
        /**
         * The API object is taken from the application when the task is built on the UI thread,
         * before doInBackground runs.
         */
        private val advertisementApi: WebApi.AdvertisementApi = kmApplication.kmApi.advertisementApi
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                advertisementApi.recordClick(advertisementId).execute()
            } catch (ex: IOException) {
                // A click that fails to be recorded is ignored.
            }
            // The result is always null, and no onPostExecute is defined, so nothing reports back
            // whether the click was recorded.
            return null
        }
    }
}
