/*
 * Loads a list of mines from the web API on a background task, shows them sorted by name in a
 * vertical list, narrows that list as the user types in the search field, and opens a mine's
 * profile page in a web view when its row is tapped. Each onStart shows the progress view and
 * starts LoadMinesTask. Its onPostExecute switches to the content view and, while the fragment is
 * resumed, hands the array to MineAdapter. MineAdapter keeps the full list and a filtered copy,
 * and only the filtered copy drives the rows. MineVH remembers the MineJson it was bound to and
 * reads it when its row is clicked.
 */
package com.alroro.application.fragment.about

import android.annotation.SuppressLint
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.WebViewFragment
import com.alroro.application.json.MineJson
import com.alroro.application.util.WebApi
import java.io.IOException

class MineProfileFragment : Fragment() {

    companion object {
        /**
         * Back-stack tag passed to showFragmentAddToBack when a mine's profile web view is opened.
         */
        private const val TAG_FRAGMENT =
            "MineProfileFragment_FRAGMENT"
    }

    private lateinit var mView_progress: View
    private lateinit var mView_content: View
    private lateinit var mView_list: RecyclerView

    /**
     * Created in onViewCreated, before onStart runs; both the search listener and LoadMinesTask
     * call into it.
     */
    private lateinit var mMineAdapter: MineAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_mine_profile, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView_progress = view.findViewById(R.id.fragment_mineProfile_progress)
        mView_content = view.findViewById(R.id.fragment_mineProfile_content)
        mView_list = view.findViewById(R.id.fragment_mineProfile_list)

        mMineAdapter = MineAdapter()
        mView_list.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)
        mView_list.adapter = mMineAdapter

        view.findViewById<TextInputEditText>(R.id.fragment_mineProfile_search)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                               after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every keystroke refilters from the full list, so deleting characters widens
                    // the result again.
                    mMineAdapter.filterMineList(s.toString())
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
    }

    override fun onStart() {
        super.onStart()
        showLoading()
        // A new task starts on every onStart, so returning to this fragment fetches the list
        // again.
        LoadMinesTask().execute()
    }

    override fun onResume() {
        super.onResume()
        requireActivity().title = getString(R.string.fragment_about_mineProfile)
    }

    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_content.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_content.visibility = View.VISIBLE
    }

    private inner class MineVH(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        private val mView_name = itemView.findViewById<TextView>(android.R.id.text1)

        private var mMine: MineJson? = null

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            // The holder is bound in onBindViewHolder before its row is shown, so mMine has been
            // set by the time a click arrives.
            mMine!!.let { mine ->
                if (mine.profileUrl != null) {
                    // WebViewFragment reads these keys.
                    val bundle = Bundle().apply {
                        putString(WebViewFragment.PARAM_TITLE, mine.name)
                        putString(WebViewFragment.PARAM_URL, mine.profileUrl)
                    }
                    WebViewFragment().apply {
                        arguments = bundle
                    }.let {
                        (requireActivity() as MainActivity).showFragmentAddToBack(it, TAG_FRAGMENT)
                    }
                } else {
                    // Rows whose mine has no profileUrl show this toast instead of navigating.
                    Toast.makeText(
                        requireActivity(), "Mine profile not available.", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        fun bindMine(mine: MineJson) {
            mMine = mine
            mView_name.text = mine.name
        }
    }

    private inner class MineAdapter : RecyclerView.Adapter<MineVH>() {

        private val mMineList = mutableListOf<MineJson>()
        private val mFilteredMineList = mutableListOf<MineJson>()

        override fun getItemCount() = mFilteredMineList.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MineVH {
            return MineVH(
                LayoutInflater.from(requireActivity())
                    .inflate(R.layout.item_mine, parent, false)
            )
        }

        override fun onBindViewHolder(holder: MineVH, position: Int) {
            holder.bindMine(mFilteredMineList[position])
        }

        fun setMinesList(mines: Array<MineJson>) {
            // Replaces both lists, so search text still in the field is no longer applied until
            // the user types again.
            mMineList.clear();mMineList.addAll(mines)
            mFilteredMineList.clear();mFilteredMineList.addAll(mines)
            notifyDataSetChanged()
        }

        fun filterMineList(filter: String) {
            // An empty filter restores the full list. Otherwise matching is a case-insensitive
            // substring test: filter "gold" keeps "North Gold" and "GOLDFIELD".
            if (filter.isNotEmpty()) {
                mFilteredMineList.clear()
                mFilteredMineList.addAll(mMineList.filter {
                    it.name.lowercase().contains(filter.lowercase())
                })
                notifyDataSetChanged()
            } else {
                mFilteredMineList.clear()
                mFilteredMineList.addAll(mMineList)
                notifyDataSetChanged()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class LoadMinesTask : AsyncTask<Void, Void, Array<MineJson>?>() {

        /**
         * Resolved when the task is constructed on the main thread in onStart, which needs the
         * fragment attached; doInBackground only uses this stored reference.
         */
        private val mMiscApi: WebApi.MiscApi =
            (requireActivity().application as KmApplication).kmApi.miscApi

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        override fun doInBackground(vararg params: Void?): Array<MineJson>? {

            try {
                // Blocking call made on the worker thread; a non-successful HTTP status skips the
                // return below and falls through to null.
                val response = mMiscApi.getMineList().execute()
                if (response.isSuccessful) {
                    return response.body()!!.apply {
                        // Sorts the returned array in place, ignoring case: "beta", "Alpha"
                        // becomes "Alpha", "beta".
                        sortWith { mine1, mine2 ->
                            mine1.name.uppercase().compareTo(mine2.name.uppercase())
                        }
                    }
                }
            } catch (e: IOException) {
                // network failure is reported as a null result
            }
            // Both an unsuccessful response and an IOException end here, and onPostExecute shows
            // the same error toast for either.
            return null
        }

        override fun onPostExecute(result: Array<MineJson>?) {
            super.onPostExecute(result)
            // The progress view is hidden even if the fragment is no longer resumed; the result is
            // only applied or reported while it is.
            showContent()
            if (isResumed) {
                if (result != null) {
                    mMineAdapter.setMinesList(result)
                } else {
                    Toast.makeText(
                        requireActivity(), "Unable to load mines data.", Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
