/*
 * A month calendar screen that shows a month grid, month and year pickers, a mode switch, a
 * location label and two date labels. Everything works on one JewishDate, read in either the
 * Jewish or the Gregorian calendar. setData loads state from a presenter request and redraws. User
 * edits through the pickers or the mode switch change date or jewishMode locally and report
 * through Listener. updateView refills the pickers with mutePickers set, so its own selections are
 * not read back as user edits.
 */
package com.bririzo.calendar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.calendar.CalendarPresenter
import com.bririzo.domain.Identified
import com.bririzo.domain.Titled
import com.bririzo.location.UserLocation
import com.bririzo.settings.MainSettingsFragment
import com.bririzo.util.ComplexDateFormatter
import com.bririzo.view.PickerView
import com.bririzo.view.SimpleHorizontalPicker
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import java.util.Calendar

class CalendarView : LinearLayout, CalendarModeSwitchView.OnModeChangedListener, PickerView.OnSelectedItemChanged, View.OnClickListener {
    /**
     * This is true only while updateView fills the pickers, and onSelectedItemChanged ignores
     * events during that time.
     */
    private var mutePickers: Boolean = false
    private lateinit var modeView: CalendarModeSwitchView
    private lateinit var monthPicker: SimpleHorizontalPicker
    private lateinit var yearPicker: SimpleHorizontalPicker
    private lateinit var locationView: TextView

    val today = JewishDate()
    /**
     * The pickers and setData edit date. today is passed to monthView unchanged.
     */
    val date = JewishDate()
    var listener: Listener? = null
    private lateinit var monthView: MonthView
    private var location: UserLocation? = null
    private var dateView: TextView? = null
    private var dateSmallView: TextView? = null

    private var jewishMonths = listOf<PickerItem>()
    private var gregorMonths = listOf<PickerItem>()
    private var yearsItems = listOf<PickerItem>()
    /**
     * This is the first year in yearsItems. Year item ids are the year numbers themselves, while
     * month item ids are 0-based list indexes.
     */
    private var yearsItemsStart: Int = 0
    var jewishMode = false
        private set
    private val dateFormatter = ComplexDateFormatter(context)

    private class PickerItem(override val id: Long, override val title: CharSequence) : Identified, Titled

    interface Listener {
        fun onModeChanged(view: CalendarView)
        fun onDateChanged(view: CalendarView)
        fun onCellClicked(view: CalendarView, cell: CalendarPresenter.Cell)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        modeView = findViewById(R.id.calendar_mode)
        monthPicker = findViewById(R.id.month_selector)
        yearPicker = findViewById(R.id.year_selector)
        monthView = findViewById(R.id.month)
        locationView = findViewById(R.id.location)
        dateView = findViewById<View>(R.id.date_big) as? TextView
        dateSmallView = findViewById<View>(R.id.date_small) as? TextView

        findViewById<View>(R.id.location_container)?.setOnClickListener(this)

        monthPicker.onSelectedItemChangedListener = this
        yearPicker.onSelectedItemChangedListener = this
        modeView.onModeChangedListener = this

        monthView.dateFormatter = dateFormatter
        monthView.onCellClickListener = this
    }

    fun setData(request: CalendarPresenter.Request, cells: List<CalendarPresenter.Cell>) {
        // The request's year, month and day are read in the calendar named by request.jewish.
        // Jewish months are 1-based, while Gregorian months are 0-based Calendar constants, as the
        // indexing in updateView shows.
        jewishMode = request.jewish
        location = request.location
        if (request.jewish) {
            date.jewishYear = request.year
            date.jewishMonth = request.month
            date.jewishDayOfMonth = request.day
        } else {
            date.gregorianYear = request.year
            date.gregorianMonth = request.month
            date.gregorianDayOfMonth = request.day
        }
        monthView.set(cells, date, today)
        updateView()
    }

    override fun onCalendarModeChanged(view: CalendarModeSwitchView) {
        // updateView setting the switch to this view's mode is no change by the user.
        if (view.jewishMode == jewishMode) return
        jewishMode = view.jewishMode
        // Clearing fires onSelectedItemChanged while unmuted, but the null selection makes it
        // return early. updateView then selects items from the new calendar.
        monthPicker.selectedItem = null
        yearPicker.selectedItem = null
        notifyModeChanged()
        updateView()
    }

    override fun onSelectedItemChanged(view: PickerView, oldItem: Identified?) {
        if (mutePickers) return
        val newMonth = monthPicker.selectedItem?.id?.toInt() ?: return
        var newYear = yearPicker.selectedItem?.id?.toInt() ?: return

        if (jewishMode) {
            val newJewishMonth = newMonth + 1
            val oldJewishMonth = date.jewishMonth
            // The Jewish year changes between month 6 and month 7
            if (view == monthPicker) {
                // Worked example: with the month picker moved from 7 back to 6 and the year picker
                // on 5784, newYear becomes 5783. Year picker events never adjust the year this
                // way.
                if (oldJewishMonth == 7 && newJewishMonth == 6) {
                    newYear -= 1
                } else if (oldJewishMonth == 6 && newJewishMonth == 7) {
                    newYear += 1
                }
            }
            val monthChanged = oldJewishMonth != newJewishMonth
            if (monthChanged) {
                // A common year has no month 13, so that value falls back to 12.
                date.jewishMonth = if (date.isJewishLeapYear || newJewishMonth != 13) newJewishMonth else 12
            }
            val yearChanged = date.jewishYear != newYear
            if (yearChanged) {
                // Month 13 only exists in leap years
                val internalMonth = date.jewishMonth
                // The month is lowered to 12 before the year is set, so the date never holds month
                // 13 in a common year. Example: month 13 in 5784 moving to 5785 ends at 12, while
                // moving to a leap year restores 13.
                if (internalMonth == 13) {
                    date.jewishMonth = 12
                }
                date.jewishYear = newYear
                if (date.isJewishLeapYear && internalMonth == 13) {
                    date.jewishMonth = 13
                }
            }
            // Listeners and the redraw run only when the date actually moved.
            val changed = monthChanged || yearChanged
            if (changed) {
                notifyDateChanged()
                updateView()
            }
        } else {
            val gregorianMonth = date.gregorianMonth
            if (view == monthPicker) {
                // Gregorian months are 0 to 11. Moving the month picker from January to December
                // steps the year back, and from December to January steps it forward.
                if (gregorianMonth == Calendar.JANUARY && newMonth == Calendar.DECEMBER) {
                    newYear -= 1
                } else if (gregorianMonth == Calendar.DECEMBER && newMonth == Calendar.JANUARY) {
                    newYear += 1
                }
            }
            val monthChanged = gregorianMonth != newMonth
            if (monthChanged) {
                date.gregorianMonth = newMonth
            }
            val yearChanged = date.gregorianYear != newYear
            if (yearChanged) {
                date.gregorianYear = newYear
            }
            val changed = monthChanged || yearChanged
            if (changed) {
                notifyDateChanged()
                updateView()
            }
        }
    }

    private fun notifyModeChanged() {
        listener?.onModeChanged(this)
    }

    private fun notifyDateChanged() {
        listener?.onDateChanged(this)
    }

    private fun notifyCellCLicked(cell: CalendarPresenter.Cell) {
        listener?.onCellClicked(this, cell)
    }

    override fun onClick(view: View) {
        // Cells report clicks here because onFinishInflate sets monthView.onCellClickListener to
        // this view. A cell view without a cell is ignored.
        if (view is CalendarCellView) {
            val cell = view.cell ?: return
            notifyCellCLicked(cell)
        } else if (view.id == R.id.location_container) {
            (context as? MainActivity)?.showOptionsPage(MainSettingsFragment.PAGE_LOCATION)
        }
    }

    private fun updateView() {
        // This calls back into onCalendarModeChanged, which returns at once because the two modes
        // already match.
        modeView.jewishMode = jewishMode
        locationView.text = location?.toString()

        val activeYear: Int
        mutePickers = true

        if (jewishMode) {
            activeYear = date.jewishYear
            val length = if (date.isJewishLeapYear) 13 else 12
            // The cache is keyed only on length: leap years drop index 11 and common years drop
            // the last two entries. Moving between a leap year and a common year rebuilds the
            // list, while years of the same kind share it.
            if (jewishMonths.size != length) {
                val array = resources.getStringArray(R.array.months_jewish)
                val months = array.toMutableList()
                if (date.isJewishLeapYear) {
                    months.removeAt(11)
                } else {
                    months.removeAt(months.size - 1)
                    months.removeAt(months.size - 1)
                }
                jewishMonths = months.mapIndexed { index, title -> PickerItem(index.toLong(), title) }
            }
            monthPicker.items = jewishMonths
            // Jewish months are 1-based and list indexes 0-based, hence the minus one.
            // gregorianMonth is already 0-based.
            monthPicker.selectedItem = jewishMonths[date.jewishMonth - 1]
        } else {
            activeYear = date.gregorianYear

            if (gregorMonths.isEmpty()) {
                val array = resources.getStringArray(R.array.months_gregorian)
                gregorMonths = array.mapIndexed { index, title -> PickerItem(index.toLong(), title) }
            }
            monthPicker.items = gregorMonths
            monthPicker.selectedItem = gregorMonths[date.gregorianMonth]
        }

        // The big label shows the active calendar and the small label shows the other one.
        dateView?.run { text = dateFormatter.format(date, jewishMode) }
        dateSmallView?.run { text = dateFormatter.format(date, !jewishMode) }

        // The window covers five years, from activeYear minus 2 to plus 2. It is rebuilt when the
        // year reaches either end, and on the first call, when yearsItems is empty. Example: a
        // window of 2022 to 2026 with activeYear 2026 meets 2026 >= 2022 + 5 - 1, so it becomes
        // 2024 to 2028.
        if (activeYear <= yearsItemsStart || activeYear >= yearsItemsStart + yearsItems.size - 1) {
            yearsItemsStart = activeYear - 2
            yearsItems = (yearsItemsStart..(yearsItemsStart + 4)).map { PickerItem(it.toLong(), it.toString()) }
            yearPicker.items = yearsItems
        }
        // After the check above, the index is always 1 to 3, and it is 2 right after a rebuild.
        yearPicker.selectedItem = yearsItems[activeYear - yearsItemsStart]
        mutePickers = false
    }
}
