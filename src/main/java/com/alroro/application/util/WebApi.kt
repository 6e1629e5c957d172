/*
 * Builds one OkHttp client and one Retrofit instance at construction and exposes typed Retrofit
 * service interfaces for the backend, plus the holder classes that responses deserialize into.
 * Every request goes through a network interceptor that adds the current session key as an
 * X-Session header. The key is read from configStore per request, so login or logout takes effect
 * without rebuilding anything. Debuggable builds also log full request and response bodies.
 */
package com.alroro.application.util

import android.content.pm.ApplicationInfo
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alroro.application.KmApplication
import com.alroro.application.json.AboutUsJson
import com.alroro.application.json.Advertisement
import com.alroro.application.json.EmployeeJson
import com.alroro.application.json.EquipmentJson
import com.alroro.application.json.EventJson
import com.alroro.application.json.LibraryJson
import com.alroro.application.json.LinkJson
import com.alroro.application.json.MineJson
import com.alroro.application.json.NotificationJson
import com.alroro.application.json.UserJson
import com.alroro.application.json.checklist.ChecklistJson
import com.alroro.application.json.checklist.ChecklistResultJson
import com.alroro.application.json.quiz.QuizJson
import com.alroro.application.json.quiz.QuizQuestionJson
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.HashMap

class WebApi(private val application: KmApplication) {
    val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()!!
    val okHttpClient: OkHttpClient

    val miscApi: MiscApi
    val quizApi: QuizApi
    val equipmentApi: EquipmentApi
    val eventApi: EventApi
    val checklistApi: ChecklistApi
    val advertisementApi: AdvertisementApi

    init {
        val okHttpClientBuilder = OkHttpClient.Builder()
        // Network interceptors run for each request actually sent, including redirects, so every
        // hop carries the header while a key is stored.
        okHttpClientBuilder.addNetworkInterceptor { chain ->
            if (application.configStore.sessionKey == null)
                chain.proceed(chain.request())
            else {
                val requestBuilder = chain.request().newBuilder()
                requestBuilder.addHeader("X-Session", application.configStore.sessionKey!!)
                chain.proceed(requestBuilder.build())
            }
        }
        // The logger is an application interceptor, which sees the request before the network
        // interceptor adds X-Session, so the logged headers do not include the session key.
        if (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            val loggingInterceptor = HttpLoggingInterceptor()
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            okHttpClientBuilder.addInterceptor(loggingInterceptor)
        }
        okHttpClient = okHttpClientBuilder.build()

        val retrofitBuilder = Retrofit.Builder()
        // Retrofit rejects a base URL that does not end in "/".
        retrofitBuilder.baseUrl(BASE_URL)
        retrofitBuilder.client(okHttpClient)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson))
        val retrofit = retrofitBuilder.build()

        miscApi = retrofit.create(MiscApi::class.java)
        quizApi = retrofit.create(QuizApi::class.java)
        equipmentApi = retrofit.create(EquipmentApi::class.java)
        eventApi = retrofit.create(EventApi::class.java)
        checklistApi = retrofit.create(ChecklistApi::class.java)
        advertisementApi = retrofit.create(AdvertisementApi::class.java)
    }

    /**
     * JSON keys are capitalised here; any key missing from the reply leaves its array null.
     */
    class DataResponse {
        @Expose
        @SerializedName("About")
        var aboutUsList: Array<AboutUsJson>? = null

        @Expose
        @SerializedName("Library")
        var libraryList: Array<LibraryJson>? = null

        @Expose
        @SerializedName("Links")
        var linkList: Array<LinkJson>? = null

        @Expose
        @SerializedName("Notification")
        var notificationList: Array<NotificationJson>? = null
    }

    class CurrentUserResponse {
        @Expose
        @SerializedName("employee")
        var employee: EmployeeJson? = null

        @Expose
        @SerializedName("login")
        var user: UserJson? = null

        @Expose
        @SerializedName("mine")
        var mine: MineJson? = null
    }

    class EmployeeListResponse {
        @Expose
        @SerializedName("list")
        var employeeList: Array<EmployeeJson>? = null
    }

    class EquipmentListResponse {
        @Expose
        @SerializedName("list")
        var list: Array<EquipmentJson>? = null
            /**
             * Gson sets the backing field by reflection, so the private setter does not block
             * deserialisation.
             */
            private set
    }

    class ListEventResponse {
        @Expose
        @SerializedName("events")
        var events: Array<EventJson>? = null
    }

    class QuizListResponse {
        @Expose
        @SerializedName("quizList")
        var quizList: Array<QuizJson>? = null
    }

    class QuestionListResponse {
        @Expose
        @SerializedName("quesList")
        var quesList: Array<QuizQuestionJson>? = null
    }

    /**
     * With no fields, the reply body yields an empty instance; only the call's status carries
     * information.
     */
    class QuizSaveResultResponse

    interface MiscApi {
        @GET("/api/data")
        fun getData(): Call<DataResponse>

        @GET("/api/mines")
        fun getMineList(): Call<Array<MineJson>>

        @GET("api/currentUser")
        fun getCurrentUserInfo(): Call<CurrentUserResponse>

        @GET("api/employeeList")
        fun getEmployeeList(): Call<EmployeeListResponse>
    }

    interface QuizApi {
        @GET("api/quiz")
        fun listQuiz(): Call<QuizListResponse>


        @GET("api/quizQuestion")
        fun listQuestions(@Query("quiz_id") quizId: Int): Call<QuestionListResponse>

        @FormUrlEncoded
        @POST("api/quizResult")
        fun storeResult(@Field("quiz_id") quizId: Int, @Field("score") score: Int, @Field("time_duration") time: Int): Call<QuizSaveResultResponse>
    }

    interface EquipmentApi {
        @GET("api/equipmentList")
        fun listEquipments(): Call<EquipmentListResponse>
    }

    interface EventApi {
        @GET("api/event")
        fun listEventsOneDay(@Query("date_time") date: String): Call<ListEventResponse>
    }

    interface ChecklistApi {
        @GET("checklist/active")
        fun getActiveChecklist(): Call<ChecklistJson>

        @POST("checklist/result")
        fun saveChecklistResult(@Body body: ChecklistResultJson): Call<ChecklistResultJson>
    }

    companion object {
        /**
         * The backend's address, read when each client is built. The km.backend system property
         * points the app at another server.
         */
        val BASE_URL: String
            get() = System.getProperty("km.backend") ?: "https://app.example/"
    }

    interface AdvertisementApi {
        @GET("api/advertisement")
        fun getAdvertisement(@Query("placement_id") placementId: String): Call<Advertisement>

        /**
         * The reply is parsed as a plain string-to-string map, so the JSON object must hold only
         * string values.
         */
        @GET("api/advertisement/recordClick")
        fun recordClick(@Query("id") campaignId: Int): Call<HashMap<String, String>>
    }
}
