/*
 * Sets up the app-wide objects once at process start: the config store, the web API client with
 * the Gson and OkHttp instances it owns, Firebase, the locale, and the database session. Other
 * code reaches them by casting the application to KmApplication. They are lateinit with private
 * setters, so they can be read only after onCreate has run. wrapContext applies the stored locale
 * to each activity's base context before its views exist, while setLocale changes the locale at
 * runtime and stores it. registerFirebaseTopics keeps the messaging topics in step with the mine
 * id held in configStore.
 */
package com.alroro.application

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.alroro.application.model.DaoMaster
import com.alroro.application.model.DaoSession
import com.alroro.application.util.ConfigStore
import com.alroro.application.util.WebApi
import java.util.Locale
import okhttp3.OkHttpClient

class KmApplication : Application() {
    /**
     * Adds nothing to DaoMaster.OpenHelper. It is created once in onCreate for the database named
     * "default".
     */
    private class DbOpenHelper 
        constructor(context : Context, name : String) : DaoMaster.OpenHelper(context, name)

    lateinit var configStore : ConfigStore
        private set

    lateinit var daoMaster : DaoMaster
        private set

    lateinit var daoSession : DaoSession
        private set

    private var dbOpenHelper : DaoMaster.OpenHelper? = null

    lateinit var kmApi : WebApi
        private set

    lateinit var gson : Gson
        private set

    lateinit var okHttpClient : OkHttpClient
        private set

    lateinit var firebase : FirebaseApp
        private set

    override fun onCreate() {
        super.onCreate()

        configStore = ConfigStore(this)

        kmApi = WebApi(this)
        // Gson and OkHttpClient are taken from kmApi, so the whole app shares the instances the
        // API client uses.
        gson = kmApi.gson
        okHttpClient = kmApi.okHttpClient
        // The !! makes startup fail at once if initializeApp returns null, instead of leaving
        // firebase unset.
        firebase = FirebaseApp.initializeApp(this)!!

        // Writes the stored value back unchanged and applies it to the default Locale and the base
        // resources.
        setLocale(configStore.locale)

        // WebView remote debugging is turned on only when the build is marked debuggable.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
            WebView.setWebContentsDebuggingEnabled(true)

        dbOpenHelper = DbOpenHelper(this, "default")
        // The database is opened on the main thread during startup, and daoMaster and daoSession
        // depend on it.
        val db = dbOpenHelper!!.writableDb
        daoMaster = DaoMaster(db)
        daoSession = daoMaster.newSession()

        registerFirebaseTopics(null)
    }

    fun setLocale(locale : String) {
        configStore.locale = locale
        val l = Locale(locale)
        Locale.setDefault(l)
        val config = baseContext.resources.configuration
        config.setLocale(l)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
    }
    
    fun registerFirebaseTopics(mineId : Int?) {
        val firebaseMessaging = FirebaseMessaging.getInstance()
        firebaseMessaging.subscribeToTopic("km%dgms")

        // The old mine topic is dropped only when the stored id differs from the new one. With
        // stored 3 and new 5, it leaves mine 3 and joins mine 5. With stored 3 and new 3, it only
        // resubscribes. With new null, as from onCreate, it only leaves mine 3.
        if (mineId != configStore.mineId && configStore.mineId != null)
            firebaseMessaging.unsubscribeFromTopic("km%mine%" + configStore.mineId!!)
        if (mineId != null)
            firebaseMessaging.subscribeToTopic("km%mine%" + mineId)
    }

    companion object {
        /**
         * Builds its own ConfigStore from the given context, so it needs no KmApplication
         * instance. Activities call it from attachBaseContext.
         */
        fun wrapContext(base : Context) : Context {
            val locale = Locale(ConfigStore(base).locale)
            val config = base.resources.configuration
            config.setLocale(locale)
            return base.createConfigurationContext(config)
        }
    }
}
