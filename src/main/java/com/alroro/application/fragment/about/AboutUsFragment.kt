/*
 * Shows a grid of two about sections, and a tap fetches misc data from the web API on a background
 * AsyncTask. The task keeps the entries whose category matches the tapped section and pushes an
 * AboutItemFragment holding the first match's content onto the back stack. While the request runs,
 * showLoading swaps the list for a progress bar, and showContent swaps them back when it ends. A
 * failed request shows nothing, while a successful one with no match shows a toast.
 */
package com.alroro.application.fragment.about

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.AboutSection
import com.alroro.application.fragment.AboutSectionAdapter
import com.alroro.application.fragment.OnAboutSectionClickListener
import com.alroro.application.json.AboutUsJson
import com.alroro.application.util.WebApi
import java.io.IOException

class AboutUsFragment : Fragment(), OnAboutSectionClickListener {

    /**
     * The order is tied to onItemClicked: index 0 maps to "Information Of Society" and index 1 to
     * "Vision Mission Statement".
     */
    private lateinit var mSections: Array<AboutSection>
    private lateinit var mView_list: RecyclerView
    private lateinit var mView_progress: ProgressBar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_aboutus, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mSections = arrayOf(
                AboutSection(getString(R.string.fragment_aboutUs_informationOfSociety),
                        R.drawable.ic_society),
                AboutSection(getString(R.string.fragment_aboutUs_visionMissionStatement),
                        R.drawable.ic_vision)
        )

        mView_progress = view.findViewById(android.R.id.progress)
        mView_list = view.findViewById(android.R.id.list)
        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        mView_list.layoutManager = GridLayoutManager(activity!!, resources.getInteger(R.integer.about_grid_columns), GridLayoutManager.VERTICAL, false)
        mView_list.adapter = AboutSectionAdapter(activity!!, mSections, this)

        // Nothing loads until a tap, so the list is shown at once and the progress bar hidden.
        showContent()
    }

    override fun onResume() {
        super.onResume()

        activity!!.title = getString(R.string.fragment_about_aboutUs)
    }

    /**
     * Positions other than 0 and 1 are ignored. The category strings are fixed English text
     * matched against the JSON, apart from the localized labels shown in the grid.
     */
    override fun onItemClicked(position: Int) {
        when (position) {
            0 -> {
                AboutItemLoadTask("Information Of Society").execute()
            }
            1 -> {
                AboutItemLoadTask("Vision Mission Statement").execute()
            }
        }
    }

    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_list.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_list.visibility = View.VISIBLE
    }

    @SuppressLint("StaticFieldLeak")
    private inner class AboutItemLoadTask constructor(private val category: String) : AsyncTask<Void, Void, Boolean>() {
        /**
         * Read when the task is built on the main thread at click time, while the fragment is
         * still attached.
         */
        private val mMiscApi: WebApi.MiscApi = (activity!!.application as KmApplication).kmApi.miscApi
        /**
         * Each click builds a new task, so results from earlier taps never add up in this list.
         */
        private var mItemList: MutableList<AboutUsJson> = ArrayList()

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Returns false only for a non-success HTTP status or an IOException; a null list or no
         * matching entry still counts as success.
         */
        override fun doInBackground(vararg voids: Void): Boolean {
            try {
                val response = mMiscApi.getData().execute()

                if (response.isSuccessful) {
                    val json = response.body()!!.aboutUsList

                    if (json != null) {
                        // Matching is exact and case-sensitive on the category text.
                        mItemList.addAll(json.filter { it.category == category })
                    }
                } else {
                    return false
                }

                return true
            } catch (e: IOException) {
                return false
            }

        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            // The fragment may have been detached while the request ran.
            if (activity == null) return
            showContent()

            // A false or null result just restores the list, with no message.
            if (success == true) {
                // Only the first match is shown; if three entries share the category, only
                // mItemList[0].content is used.
                if (mItemList.isNotEmpty()) {
                    val args = Bundle()
                    args.putString(AboutItemFragment.PARAM_CONTENT, mItemList[0].content)
                    val aboutItemFragment = AboutItemFragment()
                    // The host activity is cast to MainActivity to push onto its back stack, and
                    // the cast throws if it is any other activity.
                    aboutItemFragment.arguments = args
                    (activity as MainActivity).showFragmentAddToBack(aboutItemFragment, TAG_FRAGMENT)
                } else {
                    Toast.makeText(activity, R.string.fragment_aboutUs_error_load, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * Gives "AboutUsFragment_Fragment", the same tag for every item fragment pushed from here.
         */
        private val TAG_FRAGMENT = "${AboutUsFragment::class.java.simpleName}_Fragment"
    }
}
