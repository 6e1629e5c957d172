// Stand-in for the horizontal calendar library (a strip of days to pick one from), which no
// registry here serves. Only what the app calls, written from its calls: the strip shows every day
// of the range in the RecyclerView with the given id; a tap or selectDate selects a day and calls
// the listener.
package devs.mulham.horizontalcalendar

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class HorizontalCalendar private constructor(private val builder: Builder, private val view: RecyclerView) {
    var calendarListener: HorizontalCalendarListener? = null

    // Rounded, since a range across a daylight-saving change is an hour short or long.
    private val days = Math.round((startOfDay(builder.endDate).timeInMillis - startOfDay(builder.startDate).timeInMillis) /
            TimeUnit.DAYS.toMillis(1).toDouble()).toInt() + 1
    private var selectedPosition = positionOf(builder.defaultDate)

    val selectedDate: Calendar
        get() = dateAt(selectedPosition)

    init {
        view.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        view.adapter = DayAdapter()
        // The stub only scrolls the selected day into view, with no centring and no snapping; the
        // library keeps the selected day in the centre of the strip.
        view.scrollToPosition(selectedPosition)
    }

    fun selectDate(date: Calendar, immediate: Boolean) {
        select(positionOf(date))
        if (immediate) view.scrollToPosition(selectedPosition) else view.smoothScrollToPosition(selectedPosition)
    }

    private fun select(position: Int) {
        selectedPosition = position
        view.adapter!!.notifyDataSetChanged()
        calendarListener?.onDateSelected(selectedDate, position)
    }

    private fun startOfDay(date: Calendar) = (date.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    private fun dateAt(position: Int) = startOfDay(builder.startDate).apply { add(Calendar.DATE, position) }

    private fun positionOf(date: Calendar): Int {
        val start = startOfDay(builder.startDate)
        var position = 0
        while (position < days - 1 && start.before(startOfDay(date))) {
            start.add(Calendar.DATE, 1)
            position++
        }
        return position
    }

    private inner class DayVH(val texts: List<TextView>, itemView: View) : RecyclerView.ViewHolder(itemView)

    private inner class DayAdapter : RecyclerView.Adapter<DayVH>() {
        override fun getItemCount() = days

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayVH {
            val item = LinearLayout(parent.context)
            item.orientation = LinearLayout.VERTICAL
            item.gravity = Gravity.CENTER
            val width = if (parent.width > 0) parent.width / builder.datesNumberOnScreen else ViewGroup.LayoutParams.WRAP_CONTENT
            item.layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            val texts = builder.textSizes.map { size ->
                TextView(parent.context).apply { textSize = size; gravity = Gravity.CENTER; item.addView(this) }
            }
            texts[0].visibility = if (builder.showTopText) View.VISIBLE else View.GONE
            texts[2].visibility = if (builder.showBottomText) View.VISIBLE else View.GONE
            return DayVH(texts, item)
        }

        override fun onBindViewHolder(holder: DayVH, position: Int) {
            val date = dateAt(position).time
            val selected = position == selectedPosition
            holder.texts.forEachIndexed { i, text ->
                text.text = SimpleDateFormat(builder.formats[i]).format(date)
                text.setTextColor(if (selected) builder.selectedTextColor else builder.textColor)
                text.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            }
            // In this stub, only a tap or selectDate selects a day and calls the listener; in the
            // library, scrolling the strip also selects the day that comes to rest in the centre.
            holder.itemView.setOnClickListener { select(holder.adapterPosition) }
        }
    }

    class Builder(private val rootView: View, private val viewId: Int) {
        internal lateinit var startDate: Calendar
        internal lateinit var endDate: Calendar
        internal var defaultDate: Calendar = Calendar.getInstance()
        internal var datesNumberOnScreen = 5
        internal val formats = arrayOf("MMM", "dd", "EEE")
        internal var textSizes = listOf(14f, 24f, 14f)
        internal var showTopText = true
        internal var showBottomText = true
        internal var textColor = 0xFFCCCCCC.toInt()
        internal var selectedTextColor = 0xFFFFFFFF.toInt()

        fun range(startDate: Calendar, endDate: Calendar) = apply { this.startDate = startDate; this.endDate = endDate }
        fun datesNumberOnScreen(count: Int) = apply { datesNumberOnScreen = count }
        fun configure() = ConfigBuilder(this)
        fun defaultSelectedDate(date: Calendar) = apply { defaultDate = date }
        fun build() = HorizontalCalendar(this, rootView.findViewById(viewId))
    }

    class ConfigBuilder internal constructor(private val builder: Builder) {
        fun formatTopText(format: String) = apply { builder.formats[0] = format }
        fun formatMiddleText(format: String) = apply { builder.formats[1] = format }
        fun formatBottomText(format: String) = apply { builder.formats[2] = format }
        fun textSize(top: Float, middle: Float, bottom: Float) = apply { builder.textSizes = listOf(top, middle, bottom) }
        fun showTopText(show: Boolean) = apply { builder.showTopText = show }
        fun showBottomText(show: Boolean) = apply { builder.showBottomText = show }
        fun textColor(textColor: Int, selectedTextColor: Int) = apply {
            builder.textColor = textColor
            builder.selectedTextColor = selectedTextColor
        }
        fun end() = builder
    }
}
