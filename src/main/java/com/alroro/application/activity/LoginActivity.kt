/*
 * Signs the user in with a login id and password. The button first checks that both fields are
 * filled, then runs LoginTask. That task shows a loading view, posts the two values as a form to
 * api/login through the application's OkHttpClient, and returns the HTTP status, 401 for a bad
 * reply body, or null. On a 200 the returned Login_Key is saved as the ConfigStore session key
 * before the status is returned. onPostExecute then opens MainActivity, or restores the form and
 * may show a toast.
 */
package com.alroro.application.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.util.ConfigStore
import com.alroro.application.util.WebApi
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class LoginActivity : Activity() {
    private lateinit var mView_loading: View
    private lateinit var mView_form: View
    private lateinit var mView_edtLoginId: EditText
    private lateinit var mView_edtPassword: EditText

    override fun attachBaseContext(newBase: Context?) {
        // Every resource and string lookup in this activity goes through the context returned by
        // KmApplication.wrapContext. The `!!` throws if the system passes a null base context.
        super.attachBaseContext(KmApplication.wrapContext(newBase!!))
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_login)
        super.onCreate(savedInstanceState)
        // The four lateinit views must be assigned before the button listener or showLoading reads
        // them. Reading one earlier throws UninitializedPropertyAccessException.
        mView_loading = findViewById(R.id.activity_login_loading)
        mView_form = findViewById(R.id.activity_login_form)
        mView_edtLoginId = findViewById(R.id.activity_login_edtMobile)
        mView_edtPassword = findViewById(R.id.activity_login_edtPassword)
        findViewById<Button>(R.id.activity_login_btnLogin).setOnClickListener {
            // The login id is checked first, so when both fields are empty only that field shows
            // an error. No request is sent until both are non-empty.
            if (TextUtils.isEmpty(mView_edtLoginId.text)) {
                mView_edtLoginId.error = getString(R.string.activity_login_loginId_empty)
            } else if (TextUtils.isEmpty(mView_edtPassword.text)) {
                mView_edtPassword.error = getString(R.string.activity_login_password_empty)
            } else {
                LoginTask(
                    mView_edtLoginId.text.toString(),
                    mView_edtPassword.text.toString()
                ).execute()
            }
        }
        showLoading(false)
    }

    /**
     * Exactly one of the loading view and the form is visible at any time. Which one depends on
     * the flag.
     */
    private fun showLoading(loading: Boolean) {
        if (loading) {
            mView_loading.visibility = View.VISIBLE
            mView_form.visibility = View.GONE
        } else {
            mView_loading.visibility = View.GONE
            mView_form.visibility = View.VISIBLE
        }
    }

    private fun startMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish() runs after MainActivity is started, so this screen does not stay behind it in
        // the task.
        finish()
    }

    /**
     * As an inner class, the task keeps a reference to this activity. onPostExecute therefore
     * checks isFinishing before it touches any views.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoginTask(
        private val mUsername: String,
        private val mPassword: String
    ) : AsyncTask<Void?, Void?, Int?>() {
        private var mHttpClient: OkHttpClient =
            (application as KmApplication).okHttpClient

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading(true)
        }

        override fun doInBackground(vararg voids: Void?): Int? {
            // The value stays null only when an IOException is thrown, which means no usable
            // response. onPostExecute turns that into the generic error toast.
            var statusCode: Int? = null
            try {

                // The /login API of the server validates the login details

                val builder = FormBody.Builder()
                builder.add("username", mUsername)
                builder.add("password", mPassword)
                val requestBody = builder.build()
                val request: Request = Request.Builder()
                    .url(WebApi.BASE_URL + "api/login")
                    .post(requestBody)
                    .build()
                val response = mHttpClient.newCall(request).execute()
                // The body is read on every status but parsed as JSON only on a 200, so a 200 with
                // a non-JSON body becomes 401 and shows the credentials message.
                val responseBody = response.body!!.string()
                if (response.code == 200) {

                    // The login credentials are valid. Store the returned session key.

                    ConfigStore(application).sessionKey = JSONObject(responseBody).getString("Login_Key")
                }
                // If parsing the body throws, this line is skipped and the catch returns 401
                // instead. That also covers a JSON body with no Login_Key field.
                statusCode = response.code
            } catch (ioException: IOException) {
            } catch (jsonException: JSONException) {
                statusCode = 401
            }
            return statusCode
        }

        override fun onPostExecute(responseCode: Int?) {
            super.onPostExecute(responseCode)

            // The UI is not updated once the activity is finishing
            if (!isFinishing) {
                // For example, a 500 restores the form but shows no toast, because only null and
                // 401 have messages. A 200 goes to startMain and leaves the loading view showing.
                if (responseCode == null || responseCode != 200) {
                    showLoading(false)
                    if (responseCode == null) {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.activity_login_error_generic,
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (responseCode == 401) {
                        Toast.makeText(
                            this@LoginActivity,
                            R.string.activity_login_error_credentials,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    startMain()
                }
            }
        }
    }
}
