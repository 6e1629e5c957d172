/*
 * Reads the event back out of its argument with the application's Gson instance and fills four
 * text views. It shows the name, the start and end times as a medium date with a short time in the
 * default locale, and the details.
 */
package com.alroro.application.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.alroro.application.KmApplication
import com.alroro.application.R
import com.alroro.application.json.EventJson
import java.text.DateFormat
import java.util.Date

/**
 * Shows one event, passed as JSON under the "event" argument.
 */
class EventDetailDialog : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_event_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The activity and the "event" argument are both asserted non-null, so the dialog must be
        // created with that argument set.
        val event = (activity!!.application as KmApplication).gson
                .fromJson(arguments!!.getString("event"), EventJson::class.java)
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        view.findViewById<TextView>(R.id.dialog_eventDetail_name).text = event.name
        // The dates are passed to Date as milliseconds. A null date gives null text, which leaves
        // the view empty.
        view.findViewById<TextView>(R.id.dialog_eventDetail_from).text = event.fromDate?.let { dateFormat.format(Date(it)) }
        view.findViewById<TextView>(R.id.dialog_eventDetail_till).text = event.toDate?.let { dateFormat.format(Date(it)) }
        view.findViewById<TextView>(R.id.dialog_eventDetail_details).text = event.details
    }
}
