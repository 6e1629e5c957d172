/*
 * Lets the user pick a piece of equipment from a list fetched from a web API, for use in a
 * checklist. onCreateView builds three views, of which the show methods make exactly one visible,
 * and starts in the loading state. onStart either launches a background load, when a session key
 * is stored, or shows a login button. A successful load fills the adapter and reveals the list.
 * Tapping a row hands that row's equipment to the hosting ChecklistActivity.
 */
package com.alroro.application.fragment.checklist

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.ChecklistActivity
import com.alroro.application.activity.LoginActivity
import com.alroro.application.json.EquipmentJson
import com.alroro.application.util.WebApi.EquipmentApi
import com.alroro.application.util.WebApi.EquipmentListResponse
import java.io.IOException

class ChecklistSelectEquipmentFragment : Fragment() {
    /**
     * Only showLoading, showLogin and showContent change the visibility of these three views, and
     * each of them makes exactly one of the three visible.
     */
    private lateinit var mView_progress: View
    private lateinit var mView_noLogin: Button
    private lateinit var mView_list: RecyclerView

    /**
     * Created once per view hierarchy; the load task writes into it from onPostExecute on the main
     * thread.
     */
    private lateinit var mEquipmentAdapter: EquipmentAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_checklist_select_equipment, container, false)
        mView_progress = v.findViewById(R.id.fragment_checklist_selectEquipment_progress)
        mView_noLogin = v.findViewById(R.id.fragment_checklist_selectEquipment_login)
        mView_list = v.findViewById(R.id.fragment_checklist_selectEquipment_list)

        mEquipmentAdapter = EquipmentAdapter()

        // The login button opens LoginActivity. When this screen becomes visible again, onStart
        // runs and checks the session key again.
        mView_noLogin.setOnClickListener { startActivity(Intent(activity!!, LoginActivity::class.java)) }
        mView_list.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mView_list.adapter = mEquipmentAdapter

        showLoading()

        return v
    }

    override fun onStart() {
        super.onStart()

        val application = activity!!.application as KmApplication
        // onStart runs every time the fragment becomes visible, so the list is reloaded on each
        // return, not only the first time.
        if (application.configStore.sessionKey != null) {
            EquipmentLoadTask().execute()
        } else {
            showLogin()
        }
    }

    private fun showLoading() {
        mView_progress.visibility = (View.VISIBLE)
        mView_noLogin.visibility = (View.GONE)
        mView_list.visibility = (View.GONE)
    }

    private fun showLogin() {
        mView_progress.visibility = (View.GONE)
        mView_noLogin.visibility = (View.VISIBLE)
        mView_list.visibility = (View.GONE)
    }

    private fun showContent() {
        mView_progress.visibility = (View.GONE)
        mView_noLogin.visibility = (View.GONE)
        mView_list.visibility = (View.VISIBLE)
    }

    @SuppressLint("StaticFieldLeak")
    inner class EquipmentLoadTask : AsyncTask<Void, Void, EquipmentListResponse?>() {
        /**
         * The API object is fetched when the task is built on the main thread, so doInBackground
         * never reads the activity.
         */
        private val mEquipmentApi: EquipmentApi = (activity!!.application as KmApplication).kmApi.equipmentApi

        override fun onPreExecute() {
            super.onPreExecute()

            showLoading()
        }

        /**
         * The call runs synchronously on the worker thread. A non-successful HTTP status and an
         * IOException both give null, while any other exception is not caught here.
         */
        override fun doInBackground(vararg params: Void?): EquipmentListResponse? {
            return try {
                val response = mEquipmentApi.listEquipments().execute()

                if (response.isSuccessful) {
                    return response.body()
                } else
                    null
            } catch (e: IOException) {
                null
            }

        }

        override fun onPostExecute(result: EquipmentListResponse?) {
            super.onPostExecute(result)

            // If the fragment is no longer added, the result is dropped and the views are left
            // unchanged, so they stay in the loading state.
            if (this@ChecklistSelectEquipmentFragment.isAdded) {
                // A null result or a null list takes the toast branch, which leaves the spinner
                // showing. An empty array shows an empty list.
                val list = result?.list
                if (list != null) {
                    showContent()

                    mEquipmentAdapter.setEquipmentList(list)
                } else
                    Toast.makeText(activity!!, "Unable to load equipment list.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    inner class EquipmentVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val mView_txtName: TextView = itemView.findViewById<TextView>(android.R.id.text1)
        /**
         * This stays null until onBindViewHolder calls setEquipment, and onClick expects it to be
         * set and the host to be a ChecklistActivity.
         */
        private var mEquipment: EquipmentJson? = null

        init {
            // Only the text view handles clicks, so the whole row responds only as far as that
            // view covers it.
            mView_txtName.isClickable = true
            mView_txtName.setOnClickListener(this)
        }

        override fun onClick(view: View?) {
            (this@ChecklistSelectEquipmentFragment.activity!! as ChecklistActivity)
                    .onEquipmentSelected(mEquipment!!)
        }

        fun setEquipment(equipment: EquipmentJson) {
            mEquipment = equipment

            mView_txtName.text = equipment.name
        }

    }

    inner class EquipmentAdapter : RecyclerView.Adapter<EquipmentVH>() {
        /**
         * This is the adapter's own copy; setEquipmentList replaces its contents entirely rather
         * than appending to them.
         */
        private val mEquipmentList = mutableListOf<EquipmentJson>()

        override fun getItemCount(): Int {
            return mEquipmentList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EquipmentVH {
            return EquipmentVH(LayoutInflater.from(activity)
                    .inflate(android.R.layout.simple_list_item_1, parent, false))
        }

        override fun onBindViewHolder(holder: EquipmentVH, position: Int) {
            holder.setEquipment(mEquipmentList[position])
        }

        public fun setEquipmentList(list: Array<EquipmentJson>) {
            mEquipmentList.clear()
            mEquipmentList.addAll(list)

            // The whole list is replaced, so every row is invalidated and rebound instead of being
            // diffed.
            notifyDataSetChanged()
        }

    }
}
