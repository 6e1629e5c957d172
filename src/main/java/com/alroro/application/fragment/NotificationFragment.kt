/*
 * Fetches notifications from a web API each time the fragment resumes and shows them in a list.
 * onViewCreated binds the progress, empty and list views and sets up the RecyclerView with its
 * adapter, vertical layout and divider. onResume then starts LoadNotificationsTask, which makes a
 * blocking request off the main thread and stores the returned array. Back on the main thread, it
 * either passes that array to the adapter or shows the empty view. The three show helpers keep
 * exactly one of the three views visible at a time. The lateinit views must be bound in
 * onViewCreated before onResume uses them.
 */
package com.alroro.application.fragment

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.NotificationJson
import com.alroro.application.util.WebApi
import java.io.IOException

class NotificationFragment : Fragment() {
    private lateinit var mView_progress: ProgressBar
    private lateinit var mView_empty: View
    private lateinit var mView_list: RecyclerView

    private lateinit var mAdapter: NotificationAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mView_progress = view.findViewById(R.id.fragment_notification_progress)
        mView_empty = view.findViewById(R.id.fragment_notification_empty)
        mView_list = view.findViewById(R.id.fragment_notification_list)

        mAdapter = NotificationAdapter()
        // activity!! throws if the fragment is not attached when its view is created.
        val layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        val itemDecoration = DividerItemDecoration(activity!!, layoutManager.orientation)
        itemDecoration.setDrawable(ContextCompat.getDrawable(activity!!, R.drawable.list_item_separator)!!)

        mView_list.adapter = mAdapter
        mView_list.layoutManager = layoutManager
        mView_list.addItemDecoration(itemDecoration)
    }

    override fun onResume() {
        super.onResume()

        activity!!.title = getString(R.string.app_name)

        showLoading()
        // A new task is built on every resume because an AsyncTask instance can be executed only
        // once.
        LoadNotificationsTask()
                .execute()
    }

    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_empty.visibility = View.GONE
        mView_list.visibility = View.GONE
    }

    private fun showEmpty() {
        mView_progress.visibility = View.GONE
        mView_empty.visibility = View.VISIBLE
        mView_list.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_empty.visibility = View.GONE
        mView_list.visibility = View.VISIBLE
    }

    /**
     * Looks up the two text views once per row, so rebinding a recycled row only sets text.
     */
    private class NotificationVH constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mView_txtTitle = itemView.findViewById<TextView>(R.id.item_notification_title)
        private val mView_txtContent = itemView.findViewById<TextView>(R.id.item_notification_content)

        fun bindNotification(notification: NotificationJson) {
            mView_txtTitle.text = notification.title
            mView_txtContent.text = notification.content
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class LoadNotificationsTask : AsyncTask<Void, Void, Boolean>() {
        private var mNotificationList: Array<NotificationJson>? = null
        /**
         * Read when the task is constructed in onResume, on the main thread while the fragment is
         * attached.
         */
        private val mMiscApi: WebApi.MiscApi = (activity!!.application as KmApplication).kmApi.miscApi

        override fun onPreExecute() {
            super.onPreExecute()

            showLoading()
        }

        /**
         * Returns true only for a successful HTTP response, even if the body or its list is null,
         * since onPostExecute checks that. An IOException gives false, and other exceptions are
         * not caught here.
         */
        override fun doInBackground(vararg params: Void): Boolean {
            try {
                val response = mMiscApi.getData().execute()

                if (response.isSuccessful) {
                    mNotificationList = response.body()?.notificationList

                    return true // success
                }
            } catch (e: IOException) {
                // failure
            }

            return false // failure
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            // For example, a successful response with an empty list and a failed request both end
            // in showEmpty. The non-null assertion on result holds because doInBackground always
            // returns a Boolean.
            if (result!! && mNotificationList != null && mNotificationList!!.isNotEmpty()) {
                showContent()
                mAdapter.setNotificationList(mNotificationList!!)
            } else {
                showEmpty()
            }
        }
    }

    private inner class NotificationAdapter : RecyclerView.Adapter<NotificationVH>() {
        /**
         * Holds its own copy of the items, so later changes to the source array do not change the
         * rows.
         */
        private val mNotificationList: MutableList<NotificationJson> = ArrayList()

        override fun getItemCount(): Int = mNotificationList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationVH {
            // Inflates with the parent but not attached, so the RecyclerView's layout params apply
            // and it adds the view itself.
            val view = LayoutInflater.from(activity!!)
                    .inflate(R.layout.item_notification, parent, false)
            return NotificationVH(view)
        }

        override fun onBindViewHolder(holder: NotificationVH, position: Int) {
            holder.bindNotification(mNotificationList[position])
        }

        /**
         * Replaces all items and redraws every row, since there is no per-item change tracking.
         */
        fun setNotificationList(notifications: Array<NotificationJson>) {
            mNotificationList.clear()
            mNotificationList.addAll(notifications)
            notifyDataSetChanged()
        }
    }
}
