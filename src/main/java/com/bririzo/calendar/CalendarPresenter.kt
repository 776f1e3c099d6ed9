/*
 * Builds the cells of a month grid for a calendar screen, in Jewish or Gregorian month mode, and
 * attaches Torah articles to its Saturdays. Changing date, jewishMode or location pushes a new
 * Request into requestSubject. The init block turns each request into cells on an io thread, first
 * through buildCalendar and then through requestTorahArticles, and stores them in cellsSubject.
 * Every cells emission then refreshes the attached view on the main thread. destroy ends both
 * subscriptions.
 */
package com.bririzo.calendar

import android.util.SparseArray

import com.bririzo.R
import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.article.Article
import com.bririzo.article.ArticleService
import com.bririzo.article.Issue
import com.bririzo.calendar.YearHolidays.Holiday
import com.bririzo.location.UserLocation
import com.bririzo.util.ComplexDateFormatter

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.max

import com.kosherjava.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.addTo
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subscriptions.CompositeSubscription

class CalendarPresenter(val app: MainApplication): Presenter<CalendarFragment> {
    /**
     * Attaching a view refreshes it at once, so it shows whatever cells were built before it was
     * attached.
     */
    override var view: CalendarFragment? = null
        get() = field
        set(value) {
            field = value
            if (value != null) updateView()
        }

    /**
     * Assigning an equal date emits nothing; a different date emits a fresh request, which
     * rebuilds the grid.
     */
    var date: JewishDate = JewishDate()
        set(value) {
            if (value != field) {
                field = value
                requestSubject.onNext(buildRequest())
            }
        }

    val cellsSubject = BehaviorSubject.create<List<Cell>>(emptyList())
    private val subscriptions = CompositeSubscription()
    /**
     * buildRequest reads date, so date must be declared before this line. jewishMode and location
     * are still at their JVM defaults here (false and null), which match their initializers.
     */
    val requestSubject = BehaviorSubject.create(buildRequest())

    var jewishMode = false
        set(value) {
            if (value != field) {
                field = value
                requestSubject.onNext(buildRequest())
            }
        }

    /**
     * A new location moves date to today in that location's time zone, or the device zone when it
     * is null. The date assignment emits only if the day changed, so the explicit emission after
     * it covers a change of location alone.
     */
    var location: UserLocation? = null
        set(value) {
            if (value != field) {
                field = value

                val tz = value?.timeZone ?: TimeZone.getDefault()

                date = JewishDate(Calendar.getInstance(tz))
                requestSubject.onNext(buildRequest())
            }
        }

    var selectedCell: CalendarPresenter.Cell? = null

    init {
        // Captured once, at construction; requestTorahArticles only queries Saturdays of this
        // Gregorian year.
        val currentYear = date.gregorianYear
        // The newest request wins: the cells of an older one, finishing later on another io
        // thread, are dropped rather than shown over it.
        requestSubject
            .switchMap { request ->
                buildCalendar(request)
                        .let { requestTorahArticles(it, currentYear) }
            }
            .subscribeOn(Schedulers.io())
            .subscribe(cellsSubject)
            .addTo(subscriptions)

        // Whatever thread produced the cells, the view is refreshed on the main thread.
        cellsSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateView() }
            .addTo(subscriptions)
    }

    override fun destroy() {
        subscriptions.unsubscribe()
    }

    override fun requestReload() {
    }

    private fun updateView() {
        view?.updateView()
    }

    /**
     * The month and day follow the active mode, so in Jewish mode "month" is a Jewish month number
     * and the grid is laid out around it.
     */
    private fun buildRequest(): Request {
        return if (jewishMode)
            Request(date.jewishYear, date.jewishMonth, date.jewishDayOfMonth, jewishMode, location)
        else
            Request(date.gregorianYear, date.gregorianMonth, date.gregorianDayOfMonth, jewishMode, location)
    }

    private fun buildCalendar(request: Request): List<Cell> {
        val location = request.location
        val date = request.jewishDate
        // Holidays are computed once per Jewish year within one build, since a grid can span two
        // Jewish years.
        val holidaysCache = SparseArray<YearHolidays>()
        val isNight = booleanArrayOf(false)

        val timeZone = location?.timeZone ?: TimeZone.getDefault()

        // Times are shown in 24-hour form in the location's time zone.
        val timeFormat = SimpleDateFormat("HH:mm")
        timeFormat.timeZone = timeZone

        val zmanimCalendar = location?.let { location ->
            ZmanimCalendar(location.toGeoLocation()).apply { candleLightingOffset = location.candleLightingOffset }
        }

        val clonedDate = date.clone() as JewishDate
        val firstDayOfWeek = Calendar.getInstance(timeZone).firstDayOfWeek
        // Day of week preceding firstDayOfWeek, in the 1..7 range
        val endOfWeekDay = (firstDayOfWeek - 1 + 6) % 7 + 1

        if (request.jewish)
            clonedDate.jewishDayOfMonth = 1
        else
            clonedDate.gregorianDayOfMonth = 1

        // Step back to the first day of the week containing the 1st of the month
        for (i in 0..31) {
            if (clonedDate.dayOfWeek == firstDayOfWeek) {
                val inMonth = if (request.jewish) clonedDate.jewishMonth == request.month else clonedDate.gregorianMonth == request.month
                val dayOfMonth = if (request.jewish) clonedDate.jewishDayOfMonth else clonedDate.gregorianDayOfMonth

                if (!inMonth || dayOfMonth == 1) {
                    break
                }
            }

            clonedDate.back()
        }

        val cells = ArrayList<Cell>(30)

        var hebRelatedHoliday: String?
        val gc = Calendar.getInstance(Locale("ru", "RU"))
        val complexFormatter = ComplexDateFormatter(app)

        var offset = 0
        var lastYear = 0

        // Emits one cell per day, at most 51, and stops at the end of the first week that ends
        // outside the requested month.
        for (i in 0..50) {
            val holiday: Holiday?
            val holidayTitle: String?
            val holidayDay: Int
            val sameMonth = if (request.jewish) clonedDate.jewishMonth == request.month else clonedDate.gregorianMonth == request.month
            val yearHolidays = holidaysCache[clonedDate.jewishYear] ?: YearHolidays(clonedDate.jewishYear, location?.inIsrael ?: false, location?.inJerusalem ?: false).apply { holidaysCache.put(
                clonedDate.jewishYear, this) }

            holiday = yearHolidays.currentHoliday(clonedDate, true)

            if (holiday != null) {
                val resources = app.resources

                // Eve days get holidayDay -1 and an "eve of" title built from the holiday's
                // untilTitleResId.
                if (holiday.eve) {
                    holidayDay = -1
                    holidayTitle = resources.getString(R.string.holiday_eve_of,
                            resources.getString(holiday.untilTitleResId))
                } else {
                    holidayDay = holiday.getDay(clonedDate)
                    val titlesResId = YearHolidays.getDaysArrayId(holiday.id)

                    if (titlesResId != 0 && holidayDay >= 0) {
                        val titles = resources.getStringArray(titlesResId)
                        holidayTitle = if (holidayDay < titles.size) titles[holidayDay] else null
                    } else
                        holidayTitle = null
                }

                var title = holidayTitle ?: app.getString(holiday.titleResId)

                // cells[i-1] is the previous day because exactly one cell is added per iteration.
                // A Rosh Chodesh that follows another gets " II"; one on the 30th gets " I", as
                // the next day will be the second.
                if (holiday.id == "rosh_chodesh") {
                    val isSecondDay = i != 0 && cells[i-1].holiday?.id == "rosh_chodesh"

                    if (isSecondDay)
                        title += " II"
                    else if (clonedDate.jewishDayOfMonth == 30)
                        title += " I"
                }

                hebRelatedHoliday = title
            } else {
                holidayDay = -1
                hebRelatedHoliday = null
            }

            val candleLightingTime: Date?
            val exodusTime: Date?

            if (zmanimCalendar != null)  {
                // isNight is one array shared by every day of this build; its element is
                // passed to getCandleLighting.
                val candleLightingDay = ZmanimUtils.isCandleLightingDay(clonedDate, holiday, isNight)
                val exodusDay = ZmanimUtils.isExodusDay(clonedDate, holiday)

                if (candleLightingDay || exodusDay) {
                    // The zmanim calendar is pointed at noon of this Gregorian day before
                    // candle-lighting or exodus times are read.
                    zmanimCalendar.calendar.set(clonedDate.gregorianYear, clonedDate.gregorianMonth, clonedDate.gregorianDayOfMonth, 12, 0)

                    candleLightingTime = if (candleLightingDay)
                        ZmanimUtils.getCandleLighting(zmanimCalendar, isNight[0]) else null
                    exodusTime = if (exodusDay)
                        ZmanimUtils.getExodus(zmanimCalendar) else null
                } else {
                    candleLightingTime = null
                    exodusTime = null
                }
            } else {
                candleLightingTime = null
                exodusTime = null
            }

            val altDate = complexFormatter.format(clonedDate, !request.jewish, false)
            val formattedExodusTime = if (exodusTime != null) timeFormat.format(exodusTime) else null
            val formattedCandleLightingTime = if (candleLightingTime != null) timeFormat.format(candleLightingTime) else null

            // The offset is recomputed only when the Gregorian year changes. It is -1 when the set
            // date falls on a Sunday (DAY_OF_WEEK 1) and 0 otherwise.
            if (lastYear != clonedDate.gregorianYear) {
                lastYear = clonedDate.gregorianYear

                gc.set(clonedDate.gregorianYear, 1, 1)

                offset = if (gc.get(Calendar.DAY_OF_WEEK) == 1) -1 else 0
            }

            gc.set(clonedDate.gregorianYear, clonedDate.gregorianMonth, clonedDate.gregorianDayOfMonth)

            // For example, WEEK_OF_YEAR 10 with offset -1 gives 9; a result below 0 is clamped to
            // 0.
            val weekOfYear = max(0, gc.get(Calendar.WEEK_OF_YEAR) + offset)

            val cell = Cell(clonedDate.gregorianYear, clonedDate.gregorianMonth, clonedDate.gregorianDayOfMonth,
                    clonedDate.jewishYear, clonedDate.jewishMonth, clonedDate.jewishDayOfMonth, request.jewish,
                    sameMonth, clonedDate.dayOfWeek, weekOfYear, altDate.toString(), formattedCandleLightingTime,
                    candleLightingTime, formattedExodusTime, exodusTime, holiday, hebRelatedHoliday, holidayDay, null)

            cells.add(cell)

            // Leading days before the 1st are also outside the month, but the first week always
            // holds the 1st, so the loop cannot stop there.
            if (clonedDate.dayOfWeek == endOfWeekDay && !sameMonth)
                break

            clonedDate.forward(Calendar.DATE, 1)
        }
        return cells
    }

    private fun requestTorahArticles(cells: List<Cell>, currentYear: Int): Observable<List<Cell>> {
        // dayOfWeek 7 is Saturday; only Saturdays in currentYear contribute week numbers to the
        // query.
        val saturdays = cells.filter { it.gregorYear == currentYear && it.dayOfWeek == 7 }
        val commentaries = saturdays.map { it.saturdayNumber }.distinct().toIntArray()

        val query = ArticleService.LocalQuery(issueIds = longArrayOf(Issue.TORAH_ID), saturdays = commentaries)

        // Articles are grouped by their Saturday number so that each cell can look its list up
        // directly.
        return app.articles.queryLocal(query).map { result ->
            val byNumber = SparseArray<ArrayList<Article>>()

            result.items.forEach { item ->
                val number = item.content.numberSaturday
                val list = byNumber[number]

                if (list != null)
                    list.add(item)
                else
                    byNumber.put(number, arrayListOf(item))
            }

            cells.forEach {
                // Every Saturday cell is assigned, including those outside currentYear; a number
                // with no articles leaves torahArticles null.
                if (it.dayOfWeek == 7) {
                    it.torahArticles = byNumber[it.saturdayNumber]
                }
            }

            // The same cell objects are returned, changed in place.
            cells
        }
    }

    class Cell(val gregorYear: Int, val gregorMonth: Int, val gregorDay: Int,
               val jewishYear: Int, val jewishMonth: Int, val jewishDay: Int,
               val jewishMode: Boolean, val sameMonth: Boolean, val dayOfWeek: Int,
               /** Week number within the Gregorian year; used to match Torah articles to Saturdays */
               val saturdayNumber: Int,
               val formattedAltDate: String,
               val formattedCandleTime: String?,
               val candleTime: Date?,
               val formattedExodusTime: String?,
               val exodusTime: Date?,
               val holiday: Holiday?,
               val holidayTitle: String?,
               val holidayDay: Int,
               var torahArticles: List<Article>?) {
        /**
         * Compares only the Jewish year, month and day, so it matches in either mode.
         */
        fun sameDate(date: JewishDate): Boolean {
            return jewishYear == date.jewishYear && jewishMonth == date.jewishMonth &&
                    jewishDay == date.jewishDayOfMonth
        }
    }

    class Request(val year: Int, val month: Int, val day: Int, val jewish: Boolean, val location: UserLocation?) {
        /**
         * A new JewishDate is built on each read. In Gregorian mode it comes from a default-zone
         * Calendar set to year, month and day, so its time of day is the current one.
         */
        val jewishDate: JewishDate
            get() = if (jewish) JewishDate(year, month, day) else
                JewishDate(Calendar.getInstance().apply { set(year, month, day) })
    }
}
