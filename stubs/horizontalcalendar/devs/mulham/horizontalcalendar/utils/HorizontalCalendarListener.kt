// Stand-in for the horizontal calendar library's listener, which no registry here serves. Only
// what the app calls.
package devs.mulham.horizontalcalendar.utils

import java.util.Calendar

abstract class HorizontalCalendarListener {
    abstract fun onDateSelected(date: Calendar?, position: Int)
}
