/*
 * Shows the splash layout and, each time the activity starts, checks the stored session key
 * against the server on a background thread before opening MainActivity. LoginCheckTask reads the
 * start time, API and key on the main thread, makes the request off it, then back on the main
 * thread clears a rejected key and delays the switch so the splash stays visible for at least
 * SPLASH_TIMEOUT milliseconds.
 */
package com.alroro.application.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.util.WebApi
import java.io.IOException

/**
 * Splash activity
 */
class SplashActivity : Activity() {

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(KmApplication.wrapContext(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
    }

    override fun onStart() {
        super.onStart()

        LoginCheckTask().execute()
    }

    @SuppressLint("StaticFieldLeak")
    inner class LoginCheckTask : AsyncTask<Void, Void, Boolean?>() {
        /**
         * Taken when onStart builds the task, so the minimum splash time counts from the start of
         * the check.
         */
        private val mStartTimeMilli = System.currentTimeMillis()
        private val mMiscApi: WebApi.MiscApi = (application as KmApplication).kmApi.miscApi
        private val mSessionKey = (application as KmApplication).configStore.sessionKey

        /**
         * Returns whether the first completed response reports success, or null when no key is
         * stored or every attempt throws IOException; only false clears the key, so null keeps it.
         */
        override fun doInBackground(vararg voids: Void?): Boolean? {
            if (mSessionKey != null) {
                // At most five attempts, each IOException followed by a 500 ms pause.
                for (i in 1..5) {
                    try {
                        return mMiscApi.getCurrentUserInfo().execute().isSuccessful
                    } catch (e: IOException) {
                        // wait and retry
                        Thread.sleep(500L)
                    }
                }
            }
            return null
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            if (isFinishing) {
                // abort
                return
            }

            if (result != null && !result) {
                // session expired.
                (application as KmApplication).configStore.sessionKey = null
            }

            val elapsedTime = System.currentTimeMillis() - mStartTimeMilli
            // Example: a check that took 400 ms waits 1100 ms more; one that took 2000 ms clamps
            // to 0 and opens MainActivity at once.
            val delayTime = Math.max(0, SPLASH_TIMEOUT - elapsedTime)

            // Checked again when the delay ends: the user may have left, or an earlier check has
            // already opened MainActivity.
            Handler().postDelayed({
                if (!isFinishing) {
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }, delayTime)
        }
    }

    companion object {
        private const val SPLASH_TIMEOUT = 1500  // milli seconds
    }
}
