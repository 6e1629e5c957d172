/*
 * Hosts the app's sections in one fragment container driven by the bottom navigation. On creation
 * it starts two background jobs: a lookup of the current user's mine, made only when a session key
 * is stored, and an ad request whose ad is shown as soon as it loads. Every navigation selection
 * runs through showSection, whether it comes from a user tap, from onCreate on a fresh start or
 * from logout. showSection empties the back stack before swapping in the section fragment. Other
 * screens can push a detail fragment on top with showFragmentAddToBack, and Back leaves that
 * fragment again.
 */
package com.alroro.application.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.fragment.CalendarFragment
import com.alroro.application.fragment.HomeFragment
import com.alroro.application.fragment.NotificationFragment
import com.alroro.application.fragment.QuizFragment
import com.alroro.application.fragment.SocialFeedFragment
import com.alroro.application.json.MineJson
import com.alroro.application.util.AdListener
import com.alroro.application.util.AdManager
import java.io.IOException

/**
 * Hosts the top-level sections under a bottom navigation. Started with data (a post link or a
 * push action), it opens on the social feed.
 */
class MainActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context?) {
        // The base context passes through KmApplication.wrapContext before the activity reads any
        // resources; newBase is asserted non-null.
        super.attachBaseContext(KmApplication.wrapContext(newBase!!))
    }

    private lateinit var mView_navigation: BottomNavigationView
    private lateinit var mAdManager: AdManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mView_navigation = findViewById(R.id.activity_main_navigation)
        mView_navigation.setOnItemSelectedListener { item ->
            showSection(item.itemId)
            true
        }
        // Only on a fresh start: after recreation the fragment manager restores the fragment that
        // was shown, and selecting again would replace it with a new one. Setting selectedItemId
        // fires the listener above, so the listener must be registered first.
        if (savedInstanceState == null)
            mView_navigation.selectedItemId = if (intent.data != null) R.id.activity_main_socialFeed else R.id.activity_main_home

        val application = application as KmApplication
        // Without a stored session key there is no current user, so the mine lookup is skipped.
        if (application.configStore.sessionKey != null)
            MineTopicTask().execute()

        // The listener is set before requestAd so that a loaded ad is shown at once; a failed load
        // is ignored.
        mAdManager = AdManager(application, PLACEMENT_ID)
        mAdManager.adListener = object : AdListener {
            override fun adLoaded() {
                mAdManager.showAd()
            }

            override fun adLoadFailed() {}
        }
        mAdManager.requestAd()
    }

    /**
     * Shows a section as the only fragment in the container, dropping whatever was stacked on it.
     */
    private fun showSection(itemId: Int) {
        val fragment: Fragment = when (itemId) {
            R.id.activity_main_calendar -> CalendarFragment()
            R.id.activity_main_notifications -> NotificationFragment()
            R.id.activity_main_quiz -> QuizFragment()
            R.id.activity_main_socialFeed -> SocialFeedFragment()
            else -> HomeFragment()
        }
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so
        // Back after switching sections never returns into a detail pushed under an earlier
        // section.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
                .replace(R.id.activity_main_container, fragment)
                .commit()
    }

    /**
     * Unlike showSection, this keeps the stack. The tag names both the fragment and its back-stack
     * entry, so Back restores the previous fragment, and the next showSection pops this entry.
     */
    fun showFragmentAddToBack(fragment: Fragment, tag: String) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.activity_main_container, fragment, tag)
                .addToBackStack(tag)
                .commit()
    }

    fun changePassword() {
        startActivity(Intent(this, ChangePasswordActivity::class.java))
    }

    /**
     * Clears the session key and the stored mine and passes null to registerFirebaseTopics.
     * Re-selecting Home then rebuilds the section through showSection.
     */
    fun logout() {
        val application = application as KmApplication
        application.configStore.sessionKey = null
        application.registerFirebaseTopics(null)
        application.configStore.mineId = null
        mView_navigation.selectedItemId = R.id.activity_main_home
    }

    /**
     * Subscribes to the topic of the current user's mine, then stores it as the mine whose topic
     * is held.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class MineTopicTask : AsyncTask<Void, Void, MineJson?>() {
        private val mApplication = application as KmApplication

        /**
         * Runs the call synchronously off the main thread. A non-success response, a missing body
         * or an IOException all give null, and onPostExecute then changes nothing.
         */
        override fun doInBackground(vararg params: Void?): MineJson? {
            try {
                val response = mApplication.kmApi.miscApi.getCurrentUserInfo().execute()
                if (response.isSuccessful)
                    return response.body()?.mine
            } catch (ignored: IOException) {}
            return null
        }

        /**
         * Runs on the main thread. Topic registration and mineId change only when a mine came
         * back, so a failed lookup keeps the previous mineId.
         */
        override fun onPostExecute(mine: MineJson?) {
            super.onPostExecute(mine)
            if (mine != null) {
                mApplication.registerFirebaseTopics(mine.id)
                mApplication.configStore.mineId = mine.id
            }
        }
    }

    companion object {
        private const val PLACEMENT_ID = "main"
    }
}
