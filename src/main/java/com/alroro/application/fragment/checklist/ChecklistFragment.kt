/*
 * Fetches the active checklist from the web API, shows its items as rows of switches, and posts
 * the checked values back as a result. onStart runs ChecklistLoadTask, which swaps the view
 * between loading, no-checklist and content states and fills ChecklistAdapter. Each view holder
 * writes its switch state straight into the shared ChecklistItemJson objects, so the adapter's
 * list holds the current answers. The OK button copies those items into a ChecklistResultJson and
 * hands it to ChecklistResultSaveTask, which finishes the activity on success.
 */
package com.alroro.application.fragment.checklist

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.activity.ChecklistActivity
import com.alroro.application.json.checklist.ChecklistItemJson
import com.alroro.application.json.checklist.ChecklistJson
import com.alroro.application.json.checklist.ChecklistResultJson
import com.alroro.application.util.WebApi
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ChecklistFragment : Fragment() {

    private lateinit var mView_progress: View
    private lateinit var mView_noChecklist: View
    private lateinit var mView_content: View
    private lateinit var mView_list: RecyclerView
    private lateinit var mView_btnOk: Button

    private lateinit var mChecklistAdapter: ChecklistAdapter

    /**
     * Set only by ChecklistLoadTask after a load that returned a body, and read by the OK button
     * for the checklist id.
     */
    private var mChecklist: ChecklistJson? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_checklist, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.title = "Checklist"

        mView_progress = view.findViewById(R.id.fragment_checklist_progress)
        mView_noChecklist = view.findViewById(R.id.fragment_checklist_no)
        mView_content = view.findViewById(R.id.fragment_checklist_content)
        mView_list = view.findViewById(R.id.fragment_checklist_list)
        mView_btnOk = view.findViewById(R.id.fragment_checklist_btnOk)

        mChecklistAdapter = ChecklistAdapter(activity!!)
        mView_list.layoutManager = LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)
        mView_list.adapter = mChecklistAdapter
        mView_list.isNestedScrollingEnabled = false

        // The click assumes a load has already set mChecklist and that the hosting activity is a
        // ChecklistActivity with an equipment id.
        mView_btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val result = ChecklistResultJson()
                result.checklistId = mChecklist!!.id
                result.equipmentId = (activity!! as ChecklistActivity).getEquipment()!!.id!!
                // Uses a 24-hour clock with seconds, and fixed English digits whatever the device
                // locale is.
                result.dateTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().time)
                // The adapter's items are the same objects the view holders edit, so this array
                // carries the switch states as they are now.
                result.result = mChecklistAdapter.checklistItems.toTypedArray()
                ChecklistResultSaveTask(result).execute()
            }
        })
    }

    /**
     * Runs on every start, so coming back to the fragment fetches the checklist again and replaces
     * the adapter's items.
     */
    override fun onStart() {
        super.onStart()

        showLoading()
        ChecklistLoadTask().execute()
    }

    /**
     * showLoading, showNoChecklist and showContent each make exactly one of the three panels
     * visible.
     */
    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_noChecklist.visibility = View.GONE
        mView_content.visibility = View.GONE
    }

    private fun showNoChecklist() {
        mView_progress.visibility = View.GONE
        mView_noChecklist.visibility = View.VISIBLE
        mView_content.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_noChecklist.visibility = View.GONE
        mView_content.visibility = View.VISIBLE
    }

    /**
     * Binds one checklist item to a row, where the row and its switch both toggle the item's
     * value.
     */
    private class ChecklistItemNoChildVH internal constructor(private val mView: View) : RecyclerView.ViewHolder(mView), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private val mView_txtName: TextView
        private val mView_swOk: Switch
        private var mChecklistItem: ChecklistItemJson? = null

        init {
            mView_txtName = mView.findViewById(R.id.item_checklist_title)
            mView_swOk = mView.findViewById(R.id.item_checklist_toggle)

            mView.isClickable = true
            mView.isFocusable = false
            mView.setOnClickListener(this)
            mView_swOk.setOnCheckedChangeListener(this)
        }

        internal fun bindItem(checklistItem: ChecklistItemJson) {
            // Assigned before isChecked is set, so the change listener fired by a recycled holder
            // writes into this item and not into the previously bound one.
            mChecklistItem = checklistItem
            // Items without a stored value default to checked
            if (mChecklistItem!!.value == null) {
                mChecklistItem!!.value = true
            }

            mView_txtName.text = checklistItem.name
            mView_swOk.isChecked = mChecklistItem!!.value!!
            // Setting isChecked to its current value fires no listener, so this call makes sure
            // the background matches the value on every bind.
            onCheckedChanged(mView_swOk, mView_swOk.isChecked)

        }

        override fun onClick(v: View) {
            // Flips the stored value rather than the switch state, so a row click and the switch
            // stay in step.
            mView_swOk.isChecked = !mChecklistItem!!.value!!
            onCheckedChanged(mView_swOk, mView_swOk.isChecked)
        }

        /**
         * Keeps the item's value and the row background in step: checked rows get the checked
         * drawable, unchecked rows the unchecked one.
         */
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            mChecklistItem!!.value = isChecked
            mView.setBackgroundResource(if (mChecklistItem!!.value!!) R.drawable.item_checklist_checked else R.drawable.item_checklist_unchecked)
        }
    }

    private class ChecklistAdapter internal constructor(private val mContext: Context) : RecyclerView.Adapter<ChecklistItemNoChildVH>() {

        private val mChecklistItemList: MutableList<ChecklistItemJson>

        init {
            mChecklistItemList = ArrayList()
        }

        override fun getItemCount(): Int {
            return mChecklistItemList.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ChecklistItemNoChildVH {
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_checklist, viewGroup, false)
            return ChecklistItemNoChildVH(view)
        }

        override fun onBindViewHolder(checklistItemNoChildVH: ChecklistItemNoChildVH, position: Int) {
            checklistItemNoChildVH.bindItem(mChecklistItemList[position])
        }

        /**
         * Copies the array into the adapter's own list, so later changes to the array do not reach
         * the adapter.
         */
        internal fun setChecklistItems(items: Array<ChecklistItemJson>) {
            mChecklistItemList.clear()
            mChecklistItemList.addAll(listOf(*items))
            notifyDataSetChanged()
        }

        /**
         * Returns the live backing list, not a copy.
         */
        internal val checklistItems: List<ChecklistItemJson>
            get() = mChecklistItemList
    }

    /**
     * Being an inner class, the task holds a reference to the fragment for as long as it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ChecklistLoadTask : AsyncTask<Void, Void, Boolean>() {

        private val webApi: WebApi
        /**
         * Shadows the fragment's field and is copied into it only in onPostExecute on the main
         * thread.
         */
        private var mChecklist: ChecklistJson? = null

        init {
            // Read on the main thread when the task is built, so the fragment must be attached at
            // that point.
            webApi = (activity!!.application as KmApplication).kmApi
        }

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        override fun doInBackground(vararg params: Void): Boolean {
            try {
                val response = webApi.checklistApi.getActiveChecklist().execute()
                // Any 2xx counts as success, but a body is kept only for 200. For example, a 204
                // returns true with mChecklist still null, which leads to the no-checklist view.
                if (response.isSuccessful) {
                    if (response.code() == 200) {
                        mChecklist = response.body()
                    }
                    return true
                }
            } catch (e: IOException) {
            }

            // Reached on a non-2xx status or an IOException.
            return false
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            // The fragment may have been detached while the request ran.
            if (activity == null) return
            if (success != null && success) {
                if (mChecklist != null) {
                    showContent()
                    this@ChecklistFragment.mChecklist = mChecklist
                    mChecklistAdapter.setChecklistItems(mChecklist!!.items)
                } else {
                    showNoChecklist()
                }
            } else {
                // On failure the loading panel stays visible, because nothing here switches it
                // off.
                Toast.makeText(activity!!, "Unable to load checklist.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class ChecklistResultSaveTask(private val checklistResult: ChecklistResultJson) : AsyncTask<Void, Void, Boolean>() {

        private val webApi: WebApi

        init {
            webApi = (activity!!.application as KmApplication).kmApi
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Hides the content while saving, so the OK button can't be pressed again until the
            // request ends.
            showLoading()
        }

        override fun doInBackground(vararg params: Void): Boolean {
            try {
                val response = webApi.checklistApi.saveChecklistResult(checklistResult).execute()
                if (response.isSuccessful) {
                    return true
                }
            } catch (e: IOException) {
            }

            return false
        }

        override fun onPostExecute(success: Boolean?) {
            super.onPostExecute(success)
            // The fragment may have been detached while the request ran.
            if (activity == null) return
            if (success != null && success) {
                Toast.makeText(activity!!, "Checklist saved successfully.", Toast.LENGTH_SHORT).show()
                // Closing the activity ends the checklist flow once the server has accepted the
                // result.
                activity!!.finish()
            } else {
                // Restores the content that onPreExecute hid, so the user can try again with the
                // same switch states.
                showContent()
                Toast.makeText(activity!!, "Unable to save checklist.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
