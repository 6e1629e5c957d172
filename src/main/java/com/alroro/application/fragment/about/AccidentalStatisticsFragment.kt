/*
 * Shows a list of link titles fetched from a web API, with a progress bar while the request runs.
 * onViewCreated binds the views and the adapter, then onResume sets the title and starts
 * LoadLinksTask. That task shows the progress bar, calls the misc API on a background thread, and
 * then hides the progress bar and fills LinkAdapter on the main thread. Any failure leaves the
 * list empty.
 */
package com.alroro.application.fragment.about

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.LinkJson
import com.alroro.application.util.WebApi
import java.io.IOException

class AccidentalStatisticsFragment : Fragment() {

    private lateinit var mView_progress: ProgressBar
    private lateinit var mView_list: ListView
    private lateinit var mAdapter: LinkAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about_accidental_statistics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView_progress = view.findViewById(android.R.id.progress)
        mView_list = view.findViewById(android.R.id.list)

        // The adapter must exist before onResume starts the task, because onPostExecute writes to
        // mAdapter; onViewCreated runs before onResume, so it does.
        mAdapter = LinkAdapter(activity!!)
        mView_list.adapter = mAdapter

        showContent()
    }

    override fun onResume() {
        super.onResume()

        activity!!.setTitle(getString(R.string.fragment_about_accidentalStatistics))

        // A new task starts on every resume, so coming back to this screen refetches the data, and
        // each run replaces the whole list.
        LoadLinksTask().execute()
    }

    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_list.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_list.visibility = View.VISIBLE
    }

    private inner class LinkAdapter(private val mContext: Context) : BaseAdapter() {

        private val mLinkList = mutableListOf<LinkJson>()

        override fun getCount(): Int {
            return mLinkList.size
        }

        override fun getItem(i: Int): LinkJson {
            return mLinkList[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            // A recycled row view is reused when one is supplied. Otherwise a new row is inflated
            // against the list without attaching it, since the ListView adds it itself.
            val itemView = view ?: LayoutInflater.from(mContext).inflate(R.layout.item_about, mView_list, false)

            val title = itemView.findViewById<TextView>(R.id.item_about_title)
            title.text = getItem(i).title

            return itemView
        }

        /**
         * Clearing and then copying means the adapter keeps its own list rather than the caller's,
         * and notifyDataSetChanged redraws the rows.
         */
        fun setLinks(links: List<LinkJson>) {
            mLinkList.clear()
            mLinkList.addAll(links)
            notifyDataSetChanged()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class LoadLinksTask : AsyncTask<Void, Void, Boolean>() {

        /**
         * This initializer runs when the task is built in onResume on the main thread, so the
         * activity is read before any background work starts.
         */
        private val mMiscApi: WebApi.MiscApi = (activity!!.application as KmApplication).kmApi.miscApi

        private var mLinkList = emptyList<LinkJson>()

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Returns true only for a successful HTTP response, and a null body or null linkList still
         * counts as success with an empty list. A non-success status or an IOException returns
         * false.
         */
        override fun doInBackground(vararg voids: Void): Boolean {
            try {
                val call = mMiscApi.getData()
                val response = call.execute()
                if (response.isSuccessful) {
                    mLinkList = response.body()?.linkList?.toList().orEmpty()
                    return true
                }
            } catch (ignored: IOException) {
            }

            return false
        }

        /**
         * The list is cleared when the result is null or false, so a failed load never shows stale
         * links.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            showContent()
            if (result != null && result) {
                mAdapter.setLinks(mLinkList)
            } else {
                mAdapter.setLinks(emptyList())
            }
        }
    }
}
