/*
 * Shows the signed-in user's profile. When the view is created it caches its child views, wires
 * the change-password and logout buttons to the host MainActivity, and starts a background task
 * that fetches the current user's info. The task keeps either the progress view or the content
 * view visible. It runs the web call off the main thread, then fills the text views from the
 * employee record or, when there is none, from the user record. On failure it shows a short toast
 * if the fragment is still attached.
 */
package com.alroro.application.fragment.about.profile

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.MainActivity
import com.alroro.application.util.WebApi
import java.io.IOException

class MyProfileFragment : Fragment() {

    /**
     * At any time only one of the progress view and the content view is visible; showLoading and
     * showContent switch between them.
     */
    private lateinit var mView_progress: View
    private lateinit var mView_content: View
    private lateinit var mView_txtTitle: TextView
    private lateinit var mView_txtName: TextView
    private lateinit var mView_txtDesignation: TextView
    private lateinit var mView_txtPhone: TextView
    private lateinit var mView_txtEmail: TextView
    private lateinit var mView_btnChangePassword: Button
    private lateinit var mView_btnLogout: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cache views
        mView_progress = view.findViewById(android.R.id.progress)
        mView_content = view.findViewById(android.R.id.content)
        mView_txtTitle = view.findViewById(R.id.item_employee_title)
        mView_txtName = view.findViewById(R.id.item_employee_name)
        mView_txtDesignation = view.findViewById(R.id.item_employee_designation)
        mView_txtPhone = view.findViewById(R.id.item_employee_mobile)
        mView_txtEmail = view.findViewById(R.id.item_employee_email)
        mView_btnChangePassword = view.findViewById(R.id.fragment_about_myProfile_btnChangePassword)
        mView_btnLogout = view.findViewById(R.id.fragment_about_myProfile_btnLogout)

        // Bind buttons
        mView_btnChangePassword.setOnClickListener(object : View.OnClickListener {
            // The host must be a MainActivity, or the cast throws when the button is clicked.
            override fun onClick(view: View) {
                (activity!! as MainActivity).changePassword()
            }
        })
        mView_btnLogout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (activity!! as MainActivity).logout()
            }
        })

        // Load user details
        showLoading()
        // Each time the view is created, a new request is sent.
        LoadCurrentUserDetailsTask().execute()
    }

    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_content.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_content.visibility = View.VISIBLE
    }

    /**
     * The inner class keeps a reference to the fragment, and this annotation suppresses the lint
     * warning about it.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoadCurrentUserDetailsTask: AsyncTask<Void, Void, Boolean>() {

        private val mMiscApi: WebApi.MiscApi
        private var mCurrentUserDetails: WebApi.CurrentUserResponse? = null

        init {
            // This runs in the constructor on the main thread, so the fragment must be attached to
            // an activity whose application is a KmApplication.
            mMiscApi = (activity!!.application as KmApplication).kmApi.miscApi
        }

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Returns true only for a successful HTTP response. A non-success response or an
         * IOException gives false and leaves mCurrentUserDetails null.
         */
        override fun doInBackground(vararg args: Void): Boolean {
            try {
                val response = mMiscApi.getCurrentUserInfo().execute()
                if (response.isSuccessful) {
                    mCurrentUserDetails = response.body()
                    return true
                }
            } catch (e: IOException) { }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // A null result counts as a failure.
            if (result != null && result) {
                showContent()
                // Set in doInBackground just before it returns true.
                val details = mCurrentUserDetails!!
                if (details.employee != null) {
                    val employee = details.employee!!
                    // The title shows the first character of the name, so "Alice" gives "A"; an
                    // empty name throws here.
                    mView_txtTitle.text = employee.name[0].toString()
                    mView_txtName.text = employee.name
                    mView_txtDesignation.text = employee.designation
                    mView_txtPhone.text = employee.mobile
                    // A null email is shown as an empty string.
                    mView_txtEmail.text = if (employee.email != null) employee.email else ""
                } else {
                    // For an account without an employee record, only the title and name are set;
                    // the other fields keep their layout text.
                    val user = details.user!!
                    mView_txtTitle.text = user.username[0].toString()
                    mView_txtName.text = user.username
                }
            } else if (activity != null) {
                Toast.makeText(activity!!, R.string.fragment_about_myProfile_error_unableToLoad, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
