/*
 * Shows the library entries of one category and lets the user open them or save them for offline
 * use. Each time the fragment resumes with a PARAM_CATEGORY argument, a LibraryLoadTask gets
 * entries from the web API when a network is connected, or from the local DAO when not. It keeps
 * only that category's entries and hands them to ItemAdapter, switching the progress bar back to
 * the list. A tap opens an entry in PdfViewFragment when it is local, or in WebViewFragment when
 * it is not, through MainActivity's back stack. A long press adds a menu whose second choice
 * starts KmOfflineSaveService. onViewCreated must run before the task finishes, because the task's
 * callbacks use mAdapter and both views.
 */
package com.alroro.application.fragment.about.library

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.MainActivity
import com.alroro.application.fragment.PdfViewFragment
import com.alroro.application.fragment.WebViewFragment
import com.alroro.application.json.LibraryJson
import com.alroro.application.model.LibraryEntityDao
import com.alroro.application.service.KmOfflineSaveService
import com.alroro.application.util.WebApi
import java.io.IOException

class LibraryContentFragment : Fragment() {
    private lateinit var mView_progress: ProgressBar
    private lateinit var mView_list: ListView
    /**
     * Assigned in onViewCreated. The click listeners and LibraryLoadTask read it, so reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mAdapter: ItemAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_library_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mView_progress = view.findViewById(android.R.id.progress)
        mView_list = view.findViewById(android.R.id.list)
        mView_list.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // The position indexes the adapter's own list directly, and isLocal picks the
                // viewer.
                val item = mAdapter.getItem(i)
                if (item.isLocal) {
                    showFileDocumentViewer(item)
                } else {
                    showFileInWebView(item)
                }
            }
        }
        mView_list.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long): Boolean {
                val item = mAdapter.getItem(i)
                // The menu array depends on isLocal, but both menus are read by the same index
                // handling below.
                AlertDialog.Builder(activity!!)
                        .setTitle(item.title)
                        .setItems(if (item.isLocal) R.array.fragment_about_libraryContent_item_menu_offline else R.array.fragment_about_libraryContent_item_menu_online, object : DialogInterface.OnClickListener {
                            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                                // Index 0 opens the item exactly as a tap does. Index 1 queues it
                                // for offline saving. Any other index does nothing.
                                when (i) {
                                    0 -> if (item.isLocal) {
                                        showFileDocumentViewer(item)
                                    } else {
                                        showFileInWebView(item)
                                    }
                                    1 -> {
                                        val intent = Intent(activity!!, KmOfflineSaveService::class.java)
                                        // The service receives the item as JSON under
                                        // PARAM_LIBRARY_ITEM, serialised with the application's
                                        // Gson instance.
                                        intent.putExtra(KmOfflineSaveService.PARAM_LIBRARY_ITEM, (activity!!.application as KmApplication).gson.toJson(item))
                                        activity!!.startService(intent)
                                        Toast.makeText(activity!!, R.string.fragment_about_libraryContent_startedDownload, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        })
                        .create()
                        .show()
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true
            }
        }
        mAdapter = ItemAdapter(activity!!, mView_list)
        mView_list.adapter = mAdapter
        setHasOptionsMenu(true)
        registerForContextMenu(mView_list)
        // The list is shown at once but stays empty until a load task delivers items.
        showContent()
    }

    override fun onResume() {
        super.onResume()
        var extraTitle = getString(R.string.fragment_about_library)
        // Without a category argument no load runs, the title stays the generic library string and
        // the list stays empty. Because this runs on every resume, coming back from a viewer
        // starts a fresh load.
        if (arguments != null && arguments!!.containsKey(PARAM_CATEGORY)) {
            val category = arguments!!.getString(PARAM_CATEGORY)
            extraTitle = category!!
            LibraryLoadTask(category).execute()
        }
        activity!!.title = extraTitle
    }

    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_list.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_list.visibility = View.VISIBLE
    }

    /**
     * The entry's file field is passed as the URL. Both viewer methods push onto the back stack
     * under the same FRAGMENT_TAG.
     */
    internal fun showFileInWebView(item: LibraryJson) {
        val bundle = Bundle()
        bundle.putString(WebViewFragment.PARAM_TITLE, item.title)
        bundle.putString(WebViewFragment.PARAM_URL, item.file)
        val fragment = WebViewFragment()
        fragment.arguments = bundle
        val activity = activity!! as MainActivity
        activity.showFragmentAddToBack(fragment, FRAGMENT_TAG)
    }

    internal fun showFileDocumentViewer(item: LibraryJson) {
        val bundle = Bundle()
        bundle.putString(PdfViewFragment.PARAM_TITLE, item.title)
        bundle.putString(PdfViewFragment.PARAM_URL, item.file)
        val fragment = PdfViewFragment()
        fragment.arguments = bundle
        val activity = activity!! as MainActivity
        activity.showFragmentAddToBack(fragment, FRAGMENT_TAG)
    }

    /**
     * Keeps its own copy of the entries, filled only through setItemList. An item's id is simply
     * its position.
     */
    class ItemAdapter internal constructor(private val mContext: Context, private val mListView: ListView) : BaseAdapter() {
        private val mLibraryList = ArrayList<LibraryJson>()

        override fun getCount(): Int {
            return mLibraryList.size
        }

        override fun getItem(i: Int): LibraryJson {
            return mLibraryList[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * A recycled convertView is reused and only its title text is replaced. New rows are
         * inflated against mListView for layout parameters but not attached. Any exception while
         * setting the title is swallowed and the view is returned as it is.
         */
        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
            var view = convertView
            if (view == null) {
                val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                view = inflater.inflate(R.layout.item_about, mListView, false)
            }

            try {
                view!!.findViewById<TextView>(R.id.item_about_title).text = mLibraryList[i].title
            } catch (ignore: Exception) {
            }

            return view!!
        }

        /**
         * Replaces the whole content, so an empty input clears the list, and notifyDataSetChanged
         * makes the ListView redraw.
         */
        internal fun setItemList(items: List<LibraryJson>) {
            mLibraryList.clear()
            mLibraryList.addAll(items)
            this.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so the task reaches the fragment's activity, views and adapter directly.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LibraryLoadTask internal constructor(private val category: String) : AsyncTask<Void, Void, List<LibraryJson>?>() {
        private val mMiscApi: WebApi.MiscApi
        private val mLibraryDao: LibraryEntityDao
        private val mNetworkConnected: Boolean

        /**
         * Runs on the UI thread when the task is created. Connectivity is therefore sampled once
         * here, and this value decides both the data source and the offline toast.
         */
        init {
            mMiscApi = (activity!!.application as KmApplication).kmApi.miscApi
            mLibraryDao = (activity!!.application as KmApplication).daoSession.libraryEntityDao
            val connMgr = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = connMgr.activeNetworkInfo
            mNetworkConnected = networkInfo != null && networkInfo.isConnected
        }

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Online, the result is null when the call throws IOException, is unsuccessful or has no
         * libraryList. Offline, the result is never null, but rows whose toJson gives null are
         * skipped.
         */
        override fun doInBackground(vararg voids: Void): List<LibraryJson>? {
            var list: List<LibraryJson>? = null
            if (mNetworkConnected) {
                try {
                    val res = mMiscApi.getData().execute()
                    if (res.isSuccessful && res.body()!!.libraryList != null) {
                        list = res.body()!!.libraryList!!.toList()
                    }
                } catch (ignore: IOException) {
                }

            } else {
                // Offline: fall back to the locally saved entries
                val localDbLibs = mLibraryDao.loadAll()
                val savedList = ArrayList<LibraryJson>()
                for (dbLib in localDbLibs) {
                    val json = dbLib.toJson()
                    json?.let { savedList.add(it) }
                }
                list = savedList
            }

            // Only exact category matches survive. For example, 5 entries of which 2 carry this
            // category give a list of 2. A list that ends up empty is still non-null, so it clears
            // the adapter without the error toast.
            if (list != null) {
                val newList = ArrayList<LibraryJson>()
                for (library in list) {
                    if (library.category == category) {
                        newList.add(library)
                    }
                }
                list = newList.toList()
            }
            return list
        }

        /**
         * Runs on the UI thread. A null result leaves the adapter's previous items in place and
         * only shows the unable-to-load toast.
         */
        override fun onPostExecute(result: List<LibraryJson>?) {
            super.onPostExecute(result)
            // The fragment may have been detached while the request ran.
            if (activity == null) return
            showContent()
            if (result != null) {
                mAdapter.setItemList(result)
                // The offline toast appears only when the entries came from the local database.
                if (!mNetworkConnected) {
                    Toast.makeText(activity!!, R.string.fragment_about_libraryContent_offlineLoaded, Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(activity!!, R.string.fragment_about_libraryContent_unableToLoad, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Argument key read in onResume. Its string value is both the category filter and the
         * screen title.
         */
        const val PARAM_CATEGORY = "category"
        /**
         * Gives "LibraryContentFragment_Fragment", the back-stack tag for the viewers opened from
         * this list.
         */
        private val FRAGMENT_TAG = LibraryContentFragment::class.java.simpleName + "_Fragment"
    }
}
