/*
 * Lays out a month grid of seven equal columns: a header row of weekday names added once after
 * inflation, then one cell view per entry passed to set. onMeasure and onLayout share one column
 * width, the inner width divided by seven. The header row keeps its measured height, and every
 * later row is a square of that width. The first seven children are taken to be the headers, so
 * onFinishInflate must run before set.
 */
package com.bririzo.calendar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.bririzo.R
import com.bririzo.calendar.CalendarPresenter
import com.bririzo.util.ComplexDateFormatter
import java.util.Calendar
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

class MonthView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr), View.OnClickListener {

    lateinit var dateFormatter: ComplexDateFormatter

    var onCellClickListener: View.OnClickListener? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The column width comes from the given width, so the parent must fix it exactly; any
        // other mode fails the check with IllegalStateException.
        check(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val w = (width - (paddingLeft + paddingRight)) / 7f
        val child_size = w.toInt()
        val child_spec = MeasureSpec.makeMeasureSpec(child_size, MeasureSpec.AT_MOST)
        val child_spec_cell = MeasureSpec.makeMeasureSpec(child_size, MeasureSpec.EXACTLY)
        var h = 0
        for (p in 0 until childCount) {
            val row = p / 7
            val child = getChildAt(p)
            // Header cells get the exact column width but at most that height, so h keeps a header
            // child's own measured height.
            if (row == 0) {
                child.measure(child_spec_cell, child_spec)
                h = child.measuredHeight
            } else {
                child.measure(child_spec_cell, child_spec_cell)
            }
        }
        // the header row keeps its own height, every other row is square
        h += (((childCount / 7) + (if (childCount % 7 != 0) 1 else 0)).dec() * w).toInt()
        // Example: 42 children make six rows, and dec() drops the header row, so with a 100 px
        // column the height is the padding plus the header height plus 5 × 100.
        val height = paddingTop + paddingBottom + h
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = (width - (paddingLeft + paddingRight)) / 7f
        val left = paddingLeft
        var top = paddingTop
        var h = 0
        for (p in 0 until childCount) {
            val row = p / 7
            val col = p % 7
            val child = getChildAt(p)
            if (row == 0) {
                if (h == 0) {
                    h = child.measuredHeight
                    top += h
                }
                // Edges come from the float width times the column index, so rounding spreads
                // leftover pixels; with w = 102.5, column 3 spans left+307 to left+410.
                child.layout(left + (w * col).toInt(), paddingTop, left + (w * (col + 1)).toInt(), top)
            } else {
                child.layout(
                    left + (w * col).toInt(), top + (w * (row - 1)).toInt(),
                    left + (w * (col + 1)).toInt(), top + (w * row).toInt()
                )
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val firstDayOfWeek = Calendar.getInstance().firstDayOfWeek
        val days = IntArray(7)
        for (i in 0 until 7) {
            // Wraps the Calendar day constants 1..7 starting at the locale's first day; with
            // Monday (2) first this gives 2,3,4,5,6,7,1.
            val dayIndex = (((firstDayOfWeek - 1) + i) % 7) + 1
            days[i] = dayIndex
        }
        val daysListResId = if (resources.getBoolean(R.bool.grid_mode)) R.array.week_days_long else R.array.week_days_short
        val daysList = resources.getStringArray(daysListResId)
        val inflater = LayoutInflater.from(context)
        for (i in 0 until 7) {
            val dayIndex = days[i]
            // The string array is indexed by day constant minus one, so its first entry belongs to
            // Calendar.SUNDAY.
            val dayName = daysList[dayIndex.dec()]
            val day = inflater.inflate(R.layout.view_calendar_weekday, this, false) as TextView
            day.text = dayName
            if (dayIndex == 7) {
                day.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            }
            addView(day)
        }
    }

    /**
     * As an operator with the value last, it is called as view[cells, selectedDate] = today, and
     * it flags each cell view selected or activated by date.
     */
    operator fun set(cells: List<CalendarPresenter.Cell>, selectedDate: JewishDate, today: JewishDate) {
        // add missing cells
        while (childCount - 7 < cells.size) {
            addView(createChildView())
        }
        // Surplus views are removed from the end; 42 children and 28 cells give extra 7, which
        // removes children 35 to 41.
        val extra = childCount - 7 - cells.size
        if (extra > 0)
            removeViews(childCount - extra, extra)
        for (c in cells.indices) {
            val cell = cells[c]
            val cellView = getChildAt(7 + c) as CalendarCellView
            cellView.isSelected = cell.sameDate(selectedDate)
            cellView.isActivated = cell.sameDate(today)
            cellView.cell = cell
        }
    }

    private fun createChildView(): View {
        val padding = resources.getDimensionPixelSize(R.dimen.calendar_cell_padding)
        val cell = CalendarCellView(context)
        ViewCompat.setBackground(cell, ContextCompat.getDrawable(context, R.drawable.bg_calendar_cell))
        cell.setOnClickListener(this)
        cell.setPadding(padding, padding, padding, 0)
        return cell
    }

    override fun onClick(view: View) {
        if (view is CalendarCellView) {
            onCellClickListener?.onClick(view)
        }
    }
}
