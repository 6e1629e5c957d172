/*
 * Lets the user change their password. Three fields are checked on the device, then the old and
 * new passwords are posted to the server in the background and the result is reported. A click
 * runs the checks in order. ChangePasswordTask then shows the progress view, sends the form
 * through the shared OkHttpClient and maps the HTTP status to a ChangeResult. onPostExecute turns
 * that result into a dialog, a field error or a toast. showLoading and showForm switch between the
 * progress view and the form, and exactly one of them is visible at a time.
 */
package com.alroro.application.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.util.WebApi
import java.io.IOException
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Applies the stored locale before any resources of this activity are loaded.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(KmApplication.wrapContext(newBase!!))
    }

    /**
     * As an inner class the task holds a reference to the activity, which it needs for dialogs,
     * views and finish(). The lint warning about this is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    inner class ChangePasswordTask(private val currentPassword : String, private val newPassword : String) : AsyncTask<Void, Void, ChangeResult>() {
        /**
         * Uses the application's shared client instead of building a new one.
         */
        private var mHttpClient : OkHttpClient = (application as KmApplication).okHttpClient

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Maps the response to a result. Any 2xx status gives SUCCESS and 400 gives
         * ERROR_INVALID_CURRENT_PASSWORD. Any other status, such as 500, or an IOException gives
         * ERROR_UNKNOWN.
         */
        override fun doInBackground(vararg args: Void?): ChangeResult {
            try {
                val form = FormBody.Builder()
                        .add("oldPassword", currentPassword)
                        .add("newPassword", newPassword)
                        .build()
                val request = Request.Builder()
                        .url(WebApi.BASE_URL + "api/changePassword")
                        .post(form)
                        .build()

                val response = mHttpClient.newCall(request).execute()
                // The body is never read. Closing it releases the connection, and the status code
                // stays readable afterwards.
                response.close()
                if (response.isSuccessful)
                    return ChangeResult.SUCCESS
                if (response.code == 400)
                    return ChangeResult.ERROR_INVALID_CURRENT_PASSWORD
            } catch (ignored : IOException) {}

            return ChangeResult.ERROR_UNKNOWN
        }

        /**
         * The result parameter is nullable, and null falls through to the else branch like
         * ERROR_UNKNOWN.
         */
        override fun onPostExecute(result: ChangeResult?) {
            super.onPostExecute(result)
            when (result) {
                ChangeResult.SUCCESS ->
                    AlertDialog.Builder(this@ChangePasswordActivity)
                            .setTitle(R.string.activity_changePassword_successDialog_title)
                            .setMessage(R.string.activity_changePassword_successDialog_message)
                            .setPositiveButton(R.string.activity_changePassword_successDialog_ok,
                                    DialogInterface.OnClickListener { dialog, _ ->
                                        dialog.dismiss()
                                        // The screen closes only after the user has acknowledged
                                        // the success dialog.
                                        finish()
                                    })
                            .create().show()
                ChangeResult.ERROR_INVALID_CURRENT_PASSWORD -> {
                    // The form is shown again so the user can retype the current password, and the
                    // error is attached to that field.
                    showForm()
                    mView_currentPassword.error = getString(R.string.activity_changePassword_error_currentPasswordInvalid)
                }

                else -> {
                    showForm()
                    Toast.makeText(this@ChangePasswordActivity, R.string.activity_changePassword_error_unknown,
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    enum class ChangeResult {
        SUCCESS, ERROR_INVALID_CURRENT_PASSWORD, ERROR_UNKNOWN
    }

    private lateinit var mView_progress : View
    private lateinit var mView_form: View
    private lateinit var mView_currentPassword : TextInputEditText
    private lateinit var mView_newPassword : TextInputEditText
    private lateinit var mView_newPasswordConfirm : TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        mView_progress = findViewById(R.id.activity_changePassword_progress)
        mView_form = findViewById(R.id.activity_changePassword_form)
        mView_currentPassword = findViewById(R.id.activity_changePassword_currentPassword)
        mView_newPassword = findViewById(R.id.activity_changePassword_newPassword)
        mView_newPasswordConfirm = findViewById(R.id.activity_changePassword_newPasswordConfirm)
        showForm()

        // The checks run in a fixed order, and only the first field that fails gets an error. For
        // example, a 5-character new password shows the "too short" error even if the confirmation
        // is empty. The task starts only when every check passes.
        findViewById<Button>(R.id.activity_changePassword_changePassword).setOnClickListener {
            if (TextUtils.isEmpty(mView_currentPassword.text))
                mView_currentPassword.error = getString(R.string.activity_changePassword_error_currentPasswordEmpty)
            else if (TextUtils.isEmpty(mView_newPassword.text))
                mView_newPassword.error = getString(R.string.activity_changePassword_error_newPasswordEmpty)
            else if (mView_newPassword.text!!.length < 6)
                mView_newPassword.error = getString(R.string.activity_changePassword_error_newPasswordShort)
            else if (TextUtils.isEmpty(mView_newPasswordConfirm.text))
                mView_newPasswordConfirm.error = getString(R.string.activity_changePassword_error_newPasswordEmpty)
            else if (!TextUtils.equals(mView_newPasswordConfirm.text, mView_newPassword.text))
                mView_newPasswordConfirm.error = getString(R.string.activity_changePassword_error_newPasswordMismatch)
            else
                ChangePasswordTask(mView_currentPassword.text.toString(), mView_newPassword.text.toString()).execute()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action-bar Up button simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The form is hidden while a request runs, so its button cannot start a second task.
     */
    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_form.visibility = View.GONE
    }

    private fun showForm() {
        mView_progress.visibility = View.GONE
        mView_form.visibility = View.VISIBLE
    }
}
