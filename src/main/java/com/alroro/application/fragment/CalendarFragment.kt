/*
 * Shows the events of one chosen day, with a switch between a horizontal day strip and a month
 * grid that share one selected date and one date range. Loading starts from the day strip's
 * listener and from onStart; each LoadDateEventsTask fetches one day's events through WebApi off
 * the main thread and fills EventAdapter. showEventLoading and showEventList swap the progress,
 * list and empty views. Picks in the month grid go back through showDayCalendar, and mCalendarMode
 * records which view onStart and the menu toggle should show. Tapping an event opens
 * EventDetailDialog with the event passed as JSON.
 */
package com.alroro.application.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CalendarView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.EventJson
import com.alroro.application.util.WebApi
import devs.mulham.horizontalcalendar.HorizontalCalendar
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CalendarFragment : Fragment() {
    /**
     * Lives as long as the fragment instance, so onStart brings back whichever view was last shown
     * after the fragment is stopped and restarted.
     */
    private var mCalendarMode = CalendarMode.DAY

    private lateinit var mView_day: View
    private lateinit var mView_day_progress: View
    private lateinit var mView_day_list: RecyclerView
    private lateinit var mView_day_noEvent: View

    private lateinit var mView_month: View

    private lateinit var mEventAdapter: EventAdapter
    private lateinit var mView_calendar_day: HorizontalCalendar
    private lateinit var mView_calendar_month: CalendarView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        mView_day = view.findViewById(R.id.fragment_calendar_day_container)
        mView_month = view.findViewById(R.id.fragment_calendar_month)

        mView_day_progress = view.findViewById(R.id.fragment_calendar_day_progress)
        mView_day_list = view.findViewById(R.id.fragment_calendar_day_list)
        mView_day_noEvent = view.findViewById(R.id.fragment_calendar_day_noEvent)

        val minDate = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Built from minDate before minDate is moved back below. In March this gives September 1
        // minus one day, so August 31.
        val maxDate = Calendar.getInstance().apply {
            time = minDate.time
            add(Calendar.MONTH, 6)
            add(Calendar.DATE, -1)
        }
        // Moving back six months after maxDate is set gives a window that, in March, runs from
        // September 1 of the previous year to August 31. Both calendars use this window.
        minDate.add(Calendar.MONTH, -6)

        // Must come after the three day views above are found, because it writes to those lateinit
        // fields.
        showEventLoading()
        mEventAdapter = EventAdapter()
        mEventAdapter.let {
            // activity!! throws if the fragment is not attached. The same holds for every
            // activity!! in this class.
            val layoutManager = LinearLayoutManager(activity!!)
            val divider = DividerItemDecoration(activity!!, layoutManager.orientation)
            divider.setDrawable(ContextCompat.getDrawable(activity!!, R.drawable.list_item_separator)!!)
            mView_day_list.layoutManager = layoutManager
            mView_day_list.addItemDecoration(divider)
            mView_day_list.adapter = it
        }

        // Today always falls inside the window, so it is a valid default selection for the strip.
        val defaultDate = Calendar.getInstance()
        mView_calendar_day = HorizontalCalendar.Builder(view, R.id.fragment_calendar_day)
            .range(minDate, maxDate)
            .datesNumberOnScreen(5)
            .configure()
            .formatTopText("MMM")
            .formatMiddleText("dd")
            .formatBottomText("EEE")
            .textSize(14f, 24f, 14f)
            .showTopText(true)
            .showBottomText(true)
            .textColor(Color.LTGRAY, Color.WHITE)
            .end()
            .defaultSelectedDate(defaultDate)
            .build()
        mView_calendar_day.calendarListener = object : HorizontalCalendarListener() {
            override fun onDateSelected(date: Calendar?, position: Int) {
                // With no session key nothing is fetched, and the day list stays in whatever state
                // it was in, possibly the progress view set in onViewCreated.
                val app = activity!!.application as KmApplication
                if (app.configStore.sessionKey != null)
                    LoadDateEventsTask(date!!.time).execute()
            }
        }

        mView_calendar_month = view.findViewById(R.id.fragment_calendar_month)
        mView_calendar_month.minDate = minDate.timeInMillis
        mView_calendar_month.maxDate = maxDate.timeInMillis
        // Picks are set to midnight of the chosen day, and the view switches back to the day strip
        // on that date.
        mView_calendar_month.setOnDateChangeListener { _, year, month, dayOfMonth ->
            val selectedDate = Calendar.getInstance().apply {
                set(Calendar.YEAR, year)
                set(Calendar.MONTH, month)
                set(Calendar.DAY_OF_MONTH, dayOfMonth)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            showDayCalendar(selectedDate.time)
        }
    }

    override fun onStart() {
        super.onStart()
        // Reapplies the stored mode, because the views start in the layout's own visibility each
        // time the view is created.
        when (mCalendarMode) {
            CalendarMode.DAY -> showDayCalendar()
            CalendarMode.MONTH -> showMonthCalendar()
        }
        // Load the selected day's events shortly after start
        mView_day.postDelayed({
            // The 500 ms delay is followed by a check, so no task starts if the fragment has left
            // the resumed state by then. Unlike the strip listener, this path does not check the
            // session key.
            if (isResumed) {
                val date = mView_calendar_day.selectedDate.time
                LoadDateEventsTask(date).execute()
            }
        }, 500)
    }

    override fun onResume() {
        super.onResume()
        activity!!.setTitle(getString(R.string.app_name))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_calendar_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Each press flips between the two modes. The item is consumed whatever the current
            // mode is.
            R.id.calender -> {
                when (mCalendarMode) {
                    CalendarMode.DAY -> showMonthCalendar()
                    CalendarMode.MONTH -> showDayCalendar()
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showMonthCalendar() {
        mCalendarMode = CalendarMode.MONTH

        mView_month.visibility = View.VISIBLE
        mView_day.visibility = View.GONE

        // The month grid opens on the strip's date, so the two views show the same day.
        val date = mView_calendar_day.selectedDate
        mView_calendar_month.date = date.timeInMillis
    }

    private fun showDayCalendar(date: Date? = null) {
        mCalendarMode = CalendarMode.DAY

        mView_month.visibility = View.GONE
        mView_day.visibility = View.VISIBLE

        val selectedDate = Calendar.getInstance()
        // With no date given, the strip reselects its own current date, as when switching back
        // from the menu.
        selectedDate.time = date ?: mView_calendar_day.selectedDate.time
        mView_calendar_day.selectDate(selectedDate, true)
    }

    private fun showEventLoading() {
        mView_day_progress.visibility = View.VISIBLE
        mView_day_list.visibility = View.GONE
        mView_day_noEvent.visibility = View.GONE
    }

    /**
     * Null and empty both show the no-event view, so a failed load and a day with no events look
     * the same here, apart from the toast.
     */
    private fun showEventList(eventList: Array<EventJson>?) {
        mView_day_progress.visibility = View.GONE
        mView_day_list.visibility = if (!eventList.isNullOrEmpty()) View.VISIBLE else View.GONE
        mView_day_noEvent.visibility = if (eventList.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Keeps the bound event so a click can pass it on. Holders are reused, so bind replaces mEvent
     * each time.
     */
    private inner class EventVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val mView_name: TextView
        private var mEvent: EventJson? = null

        init {
            mView_name = itemView.findViewById(R.id.item_event_title)

            itemView.isClickable = true
            itemView.isFocusable = true
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val bundle = Bundle()
            val app = activity!!.application as KmApplication
            // The event goes through the app's shared Gson as a string under the key "event",
            // which the dialog is expected to read back.
            bundle.putString("event", app.gson.toJson(mEvent))

            val eventDetailsFragment = EventDetailDialog()
            eventDetailsFragment.arguments = bundle

            // Shown with childFragmentManager, so the dialog belongs to this fragment and not to
            // the activity.
            eventDetailsFragment.show(childFragmentManager, "EventDetailsFragment")
        }

        fun bind(event: EventJson) {
            mEvent = event
            mView_name.text = event.name
        }
    }

    private inner class EventAdapter : RecyclerView.Adapter<EventVH>() {
        private val mEventList = ArrayList<EventJson>()

        override fun getItemCount(): Int {
            return mEventList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventVH {
            val view = LayoutInflater.from(activity!!).inflate(R.layout.item_event, parent, false)
            return EventVH(view)
        }

        override fun onBindViewHolder(holder: EventVH, position: Int) {
            val event = mEventList[position]
            holder.bind(event)
        }

        /**
         * Copies the array's elements into the adapter's own list and redraws everything, with no
         * per-item diff.
         */
        fun setEventList(eventList: Array<EventJson>) {
            mEventList.clear()
            mEventList.addAll(eventList)

            notifyDataSetChanged()
        }
    }

    /**
     * Inner class, so each task holds a reference to this fragment until it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoadDateEventsTask(private val date: Date) : AsyncTask<Void, Void, WebApi.ListEventResponse?>() {
        /**
         * Resolved when the task is constructed on the main thread, so it throws if the fragment
         * is already detached at that moment.
         */
        private val mEventApi: WebApi.EventApi = (activity!!.application as KmApplication).kmApi.eventApi

        override fun onPreExecute() {
            super.onPreExecute()
            showEventLoading()
        }

        @SuppressLint("SimpleDateFormat")
        override fun doInBackground(vararg params: Void?): WebApi.ListEventResponse? {
            try {
                val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                val req = mEventApi.listEventsOneDay(dateFormat.format(date))
                val res = req.execute()
                if (res.isSuccessful) {
                    return res.body()
                }
            } catch (e: IOException) {
            }
            return null
        }

        override fun onPostExecute(result: WebApi.ListEventResponse?) {
            super.onPostExecute(result)
            // Compared by calendar day only. If the user scrolled while the request ran, this
            // reply is dropped and the progress view stays until the new day's task returns.
            val selectedDate = mView_calendar_day.selectedDate.time
            // Ignore results for a day that is no longer selected
            if (!isDateEquals(selectedDate, date)) return
            // A missing response or a missing events field clears the list and shows a toast. An
            // empty array is not treated as an error and just leads to the no-event view.
            result?.events?.let {
                mEventAdapter.setEventList(it)
            } ?: run {
                mEventAdapter.setEventList(emptyArray())
                // activity?. lets the toast be skipped if the fragment was detached while the
                // request ran.
                activity?.let { Toast.makeText(it, R.string.fragment_calendar_error_loadEvents, Toast.LENGTH_SHORT).show() }
            }
            showEventList(result?.events)
        }
    }

    private enum class CalendarMode {
        MONTH,
        DAY
    }

    companion object {
        /**
         * Compares calendar days in the default time zone through formatted strings, so 09:00 and
         * 23:59 on the same day are equal while 23:59 and 00:00 of the next day are not.
         */
        private fun isDateEquals(date1: Date, date2: Date): Boolean {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            return dateFormat.format(date1) == dateFormat.format(date2)
        }
    }
}
