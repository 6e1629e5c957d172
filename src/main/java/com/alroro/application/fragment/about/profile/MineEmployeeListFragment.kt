/*
 * Shows a searchable list of employees fetched from a web API and lets the user dial or email an
 * employee by tapping a row. When the fragment starts, it switches to the progress view and runs
 * LoadEmployeeListTask, which makes the request off the main thread. Back on the main thread, the
 * task switches to the content view and hands the adapter either the result or an empty array plus
 * an error toast. The adapter keeps the full list and a filtered copy that it displays, and each
 * change to the search field rebuilds that copy. The views are looked up in onViewCreated, which
 * runs before onStart's first showLoading call.
 */
package com.alroro.application.fragment.about.profile

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.EmployeeJson
import com.alroro.application.util.WebApi
import java.io.IOException
import java.util.Locale
import org.json.JSONException

class MineEmployeeListFragment : Fragment() {

    /**
     * These lateinit views are assigned in onViewCreated, and showLoading, showContent and the
     * task's callbacks depend on that having happened.
     */
    private lateinit var mView_progress: View
    private lateinit var mView_content: View
    private lateinit var mView_list: RecyclerView

    private lateinit var mEmployeeAdapter: EmployeeAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mine_employee_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mView_progress = view.findViewById(R.id.fragment_mineEmployeeList_progress)
        mView_content = view.findViewById(R.id.fragment_mineEmployeeList_content)
        mView_list = view.findViewById(R.id.fragment_mineEmployeeList_list)

        mEmployeeAdapter = EmployeeAdapter()

        // activity!! throws if the fragment is detached, but during onViewCreated it is attached.
        mView_list.layoutManager = LinearLayoutManager(activity!!, RecyclerView.VERTICAL, false)
        mView_list.adapter = mEmployeeAdapter

        val view_search: TextInputEditText = view.findViewById(R.id.fragment_mineEmployeeList_search)
        view_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The whole current text is passed on each change, so every keystroke rebuilds the
            // filtered list from the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                mEmployeeAdapter.filterList(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

    }

    override fun onStart() {
        super.onStart()
        showLoading()
        // A new request starts on every onStart, so returning to this fragment reloads the list,
        // and the adapter's contents are replaced when the request finishes.
        LoadEmployeeListTask().execute()
    }

    /**
     * The inner class holds a reference to the fragment for the life of the task, which is what
     * the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoadEmployeeListTask : AsyncTask<Void, Void, Array<EmployeeJson>?>() {

        private val mMiscApi: WebApi.MiscApi

        init {
            // The API is resolved when the task is constructed on the main thread in onStart,
            // while an activity is attached.
            mMiscApi = (activity!!.application as KmApplication).kmApi.miscApi
        }

        override fun onPreExecute() {
            super.onPreExecute()
            showLoading()
        }

        /**
         * Returns null for an unsuccessful HTTP status, a missing body, an IOException or a
         * JSONException, and onPostExecute treats any null as a load failure.
         */
        override fun doInBackground(vararg voids: Void?): Array<EmployeeJson>? {
            try {
                val response = mMiscApi.getEmployeeList().execute()
                if (response.isSuccessful) {
                    return response.body()?.employeeList
                }
            } catch (ioe: IOException) {

            } catch (je: JSONException) {

            }
            return null
        }

        override fun onPostExecute(employeeList: Array<EmployeeJson>?) {
            super.onPostExecute(employeeList)
            // The fragment may have been detached while the request ran.
            if (activity == null) return

            showContent()
            // An empty array from the server shows an empty list without the toast, while null
            // shows an empty list with the toast.
            if (employeeList != null) {
                mEmployeeAdapter.setEmployeeList(employeeList)
            } else {
                mEmployeeAdapter.setEmployeeList(arrayOf())
                Toast.makeText(
                    activity!!,
                    R.string.fragment_about_mineEmployeeList_error_listLoad,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }

    /**
     * mEmployee is filled by setEmployee during binding, and the click listener reads it with !!,
     * so it depends on binding having happened before the tap.
     */
    inner class EmployeeVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var mEmployee: EmployeeJson? = null

        private val mView_txtTitle: TextView = itemView.findViewById(R.id.item_employee_title)
        private val mView_txtName: TextView = itemView.findViewById(R.id.item_employee_name)
        private val mView_txtDesignation: TextView = itemView.findViewById(R.id.item_employee_designation)
        private val mView_txtMobile: TextView = itemView.findViewById(R.id.item_employee_mobile)
        private val mView_txtEmail: TextView = itemView.findViewById(R.id.item_employee_email)

        init {
            itemView.isClickable = true
            itemView.isFocusable = true
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // With both contacts present, let the user pick between calling and mailing
                    if (mEmployee!!.mobile != null && mEmployee!!.email != null) {
                        val items = arrayOf(
                            getString(R.string.call),
                            getString(R.string.email)
                        )

                        AlertDialog.Builder(activity!!)
                            .setItems(items, object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    dialog!!.dismiss()
                                    // The indices follow the order of items, so 0 dials and 1
                                    // opens email.
                                    if (which == 0) {
                                        val i = Intent(Intent.ACTION_DIAL)
                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // and does not place the call itself.
                                        i.data = Uri.fromParts("tel", mEmployee!!.mobile, null)
                                        startActivity(i)
                                    } else if (which == 1) {
                                        val i = Intent(Intent.ACTION_SENDTO)
                                        i.data = Uri.fromParts("mailto", mEmployee!!.email, null)
                                        // The chooser lets the user pick which mail app handles
                                        // the mailto address.
                                        startActivity(
                                            Intent.createChooser(
                                                i,
                                                getString(R.string.email)
                                            )
                                        )
                                    }
                                }
                            }).create().show()
                    } else {
                        // With only one contact present the action starts directly, without a
                        // dialog, and with neither present the tap does nothing.
                        if (mEmployee!!.mobile != null) {
                            val i = Intent(Intent.ACTION_DIAL)
                            i.data = Uri.parse("tel:${mEmployee!!.mobile}")
                            startActivity(i)
                        } else if (mEmployee!!.email != null) {
                            val i = Intent(Intent.ACTION_SENDTO)
                            i.data = Uri.fromParts("mailto", mEmployee!!.email, null)
                            startActivity(Intent.createChooser(i, getString(R.string.email)))
                        }
                    }
                }
            })
        }

        fun setEmployee(employee: EmployeeJson) {
            mEmployee = employee

            // The title is the first character of the name, so "Sam" shows "S", and this requires
            // a non-empty name.
            mView_txtTitle.text = employee.name[0].toString()
            mView_txtName.text = employee.name
            mView_txtDesignation.text = employee.designation
            // Missing contacts are shown as blank text rather than "null".
            mView_txtMobile.text = employee.mobile?:""
            mView_txtEmail.text = employee.email?:""
        }
    }

    private inner class EmployeeAdapter : RecyclerView.Adapter<EmployeeVH>() {

        /**
         * mEmployeeList holds the full result of the last load, while mEmployeeListFiltered is
         * what is displayed, so adapter positions index into the filtered list.
         */
        private val mEmployeeList: MutableList<EmployeeJson> = mutableListOf()
        private val mEmployeeListFiltered: MutableList<EmployeeJson> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmployeeVH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_employee, parent, false)
            return EmployeeVH(view)
        }

        override fun onBindViewHolder(holder: EmployeeVH, position: Int) {
            holder.setEmployee(mEmployeeListFiltered[position])
        }

        override fun getItemCount(): Int {
            return mEmployeeListFiltered.size
        }

        /**
         * Both lists are replaced and the filtered list is reset to the full list, so search text
         * already typed is not reapplied until it changes again.
         */
        internal fun setEmployeeList(employeeList: Array<EmployeeJson>) {
            mEmployeeList.clear()
            mEmployeeList.addAll(employeeList)

            mEmployeeListFiltered.clear()
            mEmployeeListFiltered.addAll(mEmployeeList)
            notifyDataSetChanged()
        }

        /**
         * Matching is a case-insensitive substring test on the name in the default locale, so "an"
         * keeps "Dan" and "ANNA", and an empty filter restores every employee.
         */
        fun filterList(filter: String) {
            if (filter.isNotEmpty()) {
                mEmployeeListFiltered.clear()
                val filteredList = mEmployeeList.filter { employee ->
                    return@filter employee.name.lowercase(Locale.getDefault()).contains(filter.lowercase(Locale.getDefault()))
                }
                mEmployeeListFiltered.addAll(filteredList)
                notifyDataSetChanged()
            } else {
                mEmployeeListFiltered.clear()
                mEmployeeListFiltered.addAll(mEmployeeList)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Hides the content while a request is in flight, and showContent reverses both visibilities
     * once the result arrives.
     */
    private fun showLoading() {
        mView_progress.visibility = View.VISIBLE
        mView_content.visibility = View.GONE
    }

    private fun showContent() {
        mView_progress.visibility = View.GONE
        mView_content.visibility = View.VISIBLE
    }

}
