/*
 * Robolectric tests that drive the calendar section through its screens and check what they show
 * against values worked out independently with the zmanim library. The tests cover the zmanim page
 * opened by a notification action, the month grid in Gregorian and Hebrew modes, the holiday list
 * with its reminder toggle, a screen turn while that list loads, and the side menu's informer. The
 * top-level helpers are shared with other test files: a Jerusalem place, manual-location setup,
 * view-tree walks, text-matched recycler rows and draining of the intents the shadow application
 * recorded. Each test sets the manual location before launching an activity, so the screens read
 * it when they start.
 */
package com.bririzo.calendar

import android.app.Application
import android.content.Intent
import android.text.TextPaint
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.StubServer
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.article.SpecialActivity
import com.bririzo.article.syncAsAtStart
import com.bririzo.calendar.recycler.HolidayItem
import com.bririzo.calendar.view.CalendarCellView
import com.bririzo.calendar.view.CalendarInformerView
import com.bririzo.calendar.view.CalendarView
import com.bririzo.calendar.view.MonthView
import com.bririzo.backgroundReturnAndClose
import com.bririzo.idleUntil
import com.bririzo.launchHome
import com.bririzo.launchMain
import com.bririzo.location.UserLocation
import com.bririzo.notification.SchedulerService
import com.bririzo.settings.LocationFragment
import com.bririzo.settings.SettingsActivity
import com.bririzo.texts
import com.bririzo.view.AppToolbarView
import com.bririzo.view.SimpleHorizontalPicker
import com.kosherjava.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * A getter, so each access returns the application of the test that is running rather than one
 * captured earlier.
 */
internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Fixed Jerusalem coordinates and zone with country code "il"; HolidayRulesTest expects a
 * 40-minute candle-lighting offset for these coordinates.
 */
internal fun jerusalem() = UserLocation(31.7683, 35.2137, System.currentTimeMillis(), 0.0, "Иерусалим",
    "Иерусалимский округ", "Израиль", "il", TimeZone.getTimeZone("Asia/Jerusalem"))

/** What the location settings page stores when the user picks a city and turns auto location off. */
internal fun useManual(place: UserLocation) = app.mainApp.settings.run {
    autoLocation = false
    manualLocation = place
}

/**
 * Walks the tree depth-first in pre-order: the view itself, then each child's whole subtree in
 * child-index order. The sequence is lazy, and a view that is not a ViewGroup yields only itself.
 */
internal fun View.descendants(): Sequence<View> = sequenceOf(this) +
    ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).descendants() } }
        ?: emptySequence())

/**
 * reified lets filterIsInstance test the runtime type. The receiver is included if it is a T, and
 * the result is a snapshot list, so views added later need a new call.
 */
internal inline fun <reified T : View> View.all() = descendants().filterIsInstance<T>().toList()

/** The recycler row (its item view) that shows a text starting with the given one, once it is laid out. */
internal fun RecyclerView.row(text: String): View {
    // A var captured by the idleUntil block, which stores the match here as a side effect of its
    // check.
    var row: View? = null
    idleUntil(what = "a row with $text") {
        // Only children currently attached are searched, so rows scrolled out of view are not
        // found. The first match by child index wins, and startsWith lets a label match a row
        // whose text continues, for example with a time.
        row = (0 until childCount).map { getChildAt(it) }.firstOrNull { r -> r.texts().any { it.startsWith(text) } }
        row != null
    }
    return row!!
}

/** The side menu, opened; on a phone it leads to the calendar (through its informer) and the compass. */
internal fun MainActivity.sideMenu(): RecyclerView {
    // Opening the navigation posts work to the main looper; idling it runs the fragment
    // transaction and layout before the recycler is looked up.
    showNavigation()
    shadowOf(android.os.Looper.getMainLooper()).idle()
    // The side menu's list is taken as the first RecyclerView under the side_menu fragment's view,
    // in pre-order.
    return supportFragmentManager.findFragmentById(R.id.side_menu)!!.requireView().all<RecyclerView>().first()
}

internal fun MainActivity.informer(): CalendarInformerView {
    val menu = sideMenu()
    // The informer is looked for only after scrolling to the last adapter position, because all()
    // sees only views that are attached.
    menu.scrollToPosition(menu.adapter!!.itemCount - 1)
    idleUntil(what = "the informer") { menu.all<CalendarInformerView>().isNotEmpty() }
    // single() fails if the menu holds no informer or more than one.
    return menu.all<CalendarInformerView>().single()
}

/**
 * Pulls intents from the shadow queue until one matches. Intents that do not match are consumed
 * and lost, and when the queue runs dry the null ends the sequence, so first throws
 * NoSuchElementException.
 */
internal fun startedActivity(match: (Intent) -> Boolean): Intent =
    generateSequence { shadowOf(app).nextStartedActivity }.first(match)

/**
 * Matches on the component's class name, so an implicit intent with no component never matches.
 */
internal fun startedActivity(type: Class<*>) = startedActivity { it.component?.className == type.name }

/**
 * Like startedActivity, but for services; non-matching services are dropped from the queue too.
 */
internal fun startedService(type: Class<*>) =
    generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == type.name }

/**
 * 24-hour time in the given zone, formatted with the default locale; a null date throws at date!!.
 */
internal fun hhmm(date: Date?, zone: TimeZone?) = SimpleDateFormat("HH:mm").apply { timeZone = zone }.format(date!!)

/** Zmanim of the place on the given Gregorian day, as the library computes them. */
internal fun zmanim(place: UserLocation, date: Calendar = Calendar.getInstance(place.timeZone)) =
    ZmanimCalendar(place.toGeoLocation()).apply {
        // Copied from the place so the library's candle-lighting time uses the same offset as the
        // app's setting.
        candleLightingOffset = place.candleLightingOffset
        // Only year, month and day are taken from date, and the hour is fixed at 12:00, so any
        // time of day in date gives the same zmanim.
        calendar.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 12, 0)
    }

/** The stand-in's Torah articles (60000 + k for portion k) of the portions read outside Israel on that Saturday. */
internal fun portionIds(saturday: Calendar): List<Long> {
    // The diaspora reading for that day, taken from the library.
    val read = JewishCalendar(saturday).apply { inIsrael = false }.parshah
    // Slicing 1..54 drops the enum's first entry, leaving 54 portions indexed 0..53.
    val portions = JewishCalendar.Parsha.values().slice(1..54)
    // A joined reading is matched by name: if read is named A_B, where A is portions[i] and B is
    // portions[i + 1], then together(i) is true. The bound i < 53 keeps i + 1 in range, and
    // together(-1) is simply false.
    fun together(i: Int) = i in 0 until 53 && read.name == portions[i].name + "_" + portions[i + 1].name
    // A joined reading keeps both i and i + 1. Indices come out in ascending order, so the list is
    // already sorted for the sorted() comparisons. A reading that matches no entry gives an empty
    // list, which the month test uses to skip Saturdays without a portion.
    return portions.indices.filter { read == portions[it] || together(it) || together(it - 1) }.map { 60000L + it }
}

/**
 * A 360dp-wide phone with a very tall screen, so long lists lay out many rows at once and row()
 * can find them among the attached children.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CalendarJobsTest {

    /** The calendar section, from the date on the side menu's informer, then the tab with the title. */
    private fun MainActivity.openCalendar(@androidx.annotation.StringRes tab: Int) {
        // The informer's date opens the calendar section; the looper is idled so that section's
        // fragment exists before it is looked up by tag.
        informer().findViewById<View>(R.id.date).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val section = supportFragmentManager.findFragmentByTag("calendar") as CalendarSectionFragment
        // The tab is the clickable toolbar descendant whose whole text list is exactly the tab
        // title, so a view holding the title plus other text is skipped.
        section.requireView().findViewById<AppToolbarView>(R.id.app_toolbar).descendants()
            .first { it.hasOnClickListeners() && it.texts() == listOf(getString(tab)) }.performClick()
        // Idling again lets the tab switch and page creation run.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * Gives an empty list while the section is not there yet, so polling blocks can call it from
     * the very start.
     */
    private fun MainActivity.calendarPages(): List<Fragment> =
        (supportFragmentManager.findFragmentByTag("calendar") as? CalendarSectionFragment)
            ?.childFragmentManager?.fragments ?: emptyList()

    @Test
    fun zmanimOfTodayForTheUserLocation() {
        val place = jerusalem()
        useManual(place)
        // The stub server answers the app's network calls during this test.
        StubServer.start()
        // The candle-lighting notification opens MainActivity with this action.
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).setAction(MainActivity.ACTION_SHOW_ZMANIM)).setup().get()
        // Assigned inside the idleUntil block once a zmanim page with items exists.
        lateinit var page: ZmanimFragment
        idleUntil(what = "the zmanim") {
            // Waits until the adapter has rows, not just until the fragment exists, so the list
            // checks below see content.
            main.calendarPages().filterIsInstance<ZmanimFragment>().firstOrNull()?.takeIf { it.adapter.itemCount > 0 }
                ?.also { page = it } != null
        }
        val view = page.requireView()
        val texts = view.texts()
        // Today's zmanim for the place, computed independently of the app and compared as HH:mm in
        // the place's zone.
        val z = zmanim(place)
        // The page's location title is expected to equal UserLocation.toString().
        assertEquals(place.toString(), page.locationTitleView.text.toString())
        for ((name, time) in listOf(R.string.netz_ha_hama to z.sunrise, R.string.hatzot to z.chatzos,
                R.string.shkia to z.sunset, R.string.alot_ha_shahar to z.alosHashachar)) {
            val row = view.findViewById<RecyclerView>(R.id.recycler).row(main.getString(name))
            assertTrue(row.texts().toString(), row.texts().contains(hhmm(time, place.timeZone)))
        }
        // The hour's length, m:ss under an hour and h:mm:ss above, with units that fit both
        val hour = view.findViewById<RecyclerView>(R.id.recycler).row(main.getString(R.string.shaa_zmanit))
        // shaahZmanisGra is in milliseconds, and formatElapsedTime takes seconds, hence the
        // division by 1000.
        assertTrue(hour.texts().toString(), hour.texts().contains(
            main.getString(R.string.duration_in_min, DateUtils.formatElapsedTime(z.shaahZmanisGra / 1000))))
        // The units hint is the text inside the parentheses of duration_in_min formatted with an
        // empty argument.
        val units = main.getString(R.string.duration_in_min, "").substringAfter('(').substringBefore(')')
        // 46:19 is 2779 s, giving "46:19" (two parts), and 75 min is 4500 s, giving "1:15:00"
        // (three parts). Both counts must lie between the units' part count without the bracketed
        // part and with it. For a hint shaped "[a:]b:c" that range is 2..3. The greedy regex
        // removes everything from the first [ to the last ].
        for (seconds in listOf(46 * 60 + 19L, 75 * 60L)) {
            assertTrue(units, DateUtils.formatElapsedTime(seconds).split(':').size in
                units.replace(Regex("""\[.*]"""), "").split(':').size..units.filter { it !in "[]" }.split(':').size)
        }
        assertTrue(texts.contains(main.getString(R.string.zmanim_what_is_this)))

        view.findViewById<View>(R.id.what_is_zmanim).performClick()
        // The About activity is built from the intent the click recorded, so it gets exactly the
        // extras the page sent.
        val about = Robolectric.buildActivity(AboutZmanimActivity::class.java,
            startedActivity(AboutZmanimActivity::class.java)).setup().get()
        val toolbar = about.findViewById<AppToolbarView>(R.id.app_toolbar)
        assertEquals(about.getString(R.string.zmanim_what_is_this), toolbar.title.toString())
        // The web view is expected to load the bundled asset page.
        assertEquals("file:///android_asset/html/about_zmanim.html",
            shadowOf(about.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // The toolbar's menu icon acts as a close button, and the activity must be finishing after
        // it.
        toolbar.menuIcon!!.performClick()
        assertTrue(about.isFinishing)

        view.findViewById<View>(R.id.location).performClick()
        val settings = startedActivity(SettingsActivity::class.java)
        // The location link opens settings at page 1, whose fragment is tagged details_1.
        assertEquals(1L, settings.getLongExtra("page", 0))
        val page1 = Robolectric.buildActivity(SettingsActivity::class.java, settings).setup().get()
        assertTrue(page1.supportFragmentManager.findFragmentByTag("details_1") is LocationFragment)
    }

    /**
     * Native graphics mode makes text measurement and drawing use the real graphics library, which
     * the cell-width check below relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun monthCalendarInBothModesWithDayDetails() {
        val place = jerusalem()
        useManual(place)
        val start = launchHome()
        val main = start.get() as MainActivity
        // Brings the app's synced content to its start-up state, so the month's cells carry Torah
        // articles.
        syncAsAtStart()
        main.openCalendar(R.string.tab_calendar)
        lateinit var page: CalendarFragment
        idleUntil(what = "the month") {
            main.calendarPages().filterIsInstance<CalendarFragment>().firstOrNull()?.takeIf {
                // The page is ready once its view exists, the recycler has a child and the
                // presenter has published a non-empty cell list.
                it.view != null && it.recycler.childCount > 0 && it.presenter!!.cellsSubject.value!!.isNotEmpty()
            }?.also { page = it } != null
        }
        // The month grid is the recycler's first child; it is fetched afresh on each call because
        // it can be rebound.
        fun calendar() = page.recycler.getChildAt(0) as CalendarView
        // Only grid cells that carry a cell model are kept, so blank positions are left out.
        fun cells() = calendar().findViewById<MonthView>(R.id.month).all<CalendarCellView>().filter { it.cell != null }
        fun settle() = idleUntil(what = "the cells of the month") {
            // Waits until the shown cells belong to the requested month in the requested calendar
            // system, meaning the grid has caught up after a mode switch or a month step.
            val request = page.presenter!!.requestSubject.value!!
            cells().map { it.cell!! }.any { it.sameMonth && (if (request.jewish) it.jewishMonth else it.gregorMonth) == request.month }
        }
        settle()
        // On a phone the times fit their cells beside their icons, drawn at 0.65 of the cell's text size
        val timePaint = CalendarCellView::class.java.getDeclaredField("timePaint").apply { isAccessible = true }
        for (cell in cells()) for (time in listOfNotNull(cell.candleText, cell.exodusText)) {
            val paint = timePaint.get(cell) as TextPaint
            // Each time must fit with room for its icon. Taking width 100, padding 4 and text size
            // 10, it needs 8 + 18 + textWidth <= 96, so the text may be at most 70 px wide.
            assertTrue(time, 2 * cell.paddingLeft + 1.8f * paint.textSize + paint.measureText(time) <= cell.width - cell.paddingRight)
        }

        // Gregorian month of today: a Saturday shows the end of Shabbat and the articles of the portion read that day.
        fun CalendarPresenter.Cell.date() = Calendar.getInstance(place.timeZone).apply { set(gregorYear, gregorMonth, gregorDay) }
        // The first Saturday of the shown month for which the library gives a portion.
        val saturday = cells().first { it.cell!!.run { sameMonth && dayOfWeek == Calendar.SATURDAY && portionIds(date()).isNotEmpty() } }
        val day = saturday.cell!!
        saturday.performClick()
        val sat = day.date()
        // row() waits for a detail row whose text begins with the end-of-Shabbat time at the
        // library's tzais.
        page.recycler.row(main.getString(R.string.exodus_time, hhmm(zmanim(place, sat).tzais, place.timeZone)))
        // The cell's article ids, sorted, must equal the ids worked out from the library's reading
        // for that Saturday.
        assertEquals(portionIds(sat), day.torahArticles!!.map { it.id }.sorted())
        val article = day.torahArticles!!.first()
        assertTrue(article.title, article.title.startsWith("Недельная глава «"))
        val torahRow = page.recycler.row(main.getString(R.string.title_torah))
        assertTrue(torahRow.texts().contains(article.title))
        torahRow.performClick()
        // Clicking the Torah row opens the article reader on the cell's first article.
        assertEquals(article.id, startedActivity(ScrollArticleActivity::class.java)
            .getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))

        // Hebrew mode, forward to Nissan: Pesach is marked; in Jerusalem, where no second festival
        // day is kept, its first day ends at nightfall.
        calendar().findViewById<View>(R.id.jewish).performClick()
        // The Hebrew-mode switch needs a settle so the grid shows the requested Hebrew month
        // before the month picker is read.
        settle()
        // The picker is fetched on each call, since the grid view can be rebound after each step.
        fun months() = calendar().findViewById<SimpleHorizontalPicker>(R.id.month_selector)
        // The test treats the first entry of months_jewish as Nissan.
        val nissan = main.resources.getStringArray(R.array.months_jewish)[0]
        // Thirteen steps are enough to pass every month of a leap year; once the title matches,
        // the remaining iterations do nothing.
        repeat(13) {
            if (months().titleView.text.toString() != nissan) {
                months().findViewById<View>(R.id.forward).performClick()
                settle()
            }
        }
        // The 15th of the shown month; single() fails if no cell or more than one matches.
        val pesach = cells().single { it.cell!!.sameMonth && it.cell!!.jewishDay == 15 }
        val first = pesach.cell!!
        assertEquals(main.resources.getStringArray(R.array.holiday_pesah_days)[0], first.holidayTitle)
        // Turns the cell's Hebrew date into a Gregorian one through the library, to compute that
        // day's tzais.
        val date = JewishDate(first.jewishYear, first.jewishMonth, first.jewishDay).gregorianCalendar
        val end = main.getString(R.string.exodus_time, hhmm(zmanim(place, date).tzais, place.timeZone))
        pesach.performClick()
        page.recycler.row(end)
        // The holiday row opens the holiday page with its id in the "holiday" extra.
        page.recycler.row(first.holidayTitle!!).performClick()
        assertEquals(YearHolidays.PESAH, startedActivity(SpecialActivity::class.java).getStringExtra("holiday"))

        // Back from the background, then closed: the month lets its presenter go
        start.backgroundReturnAndClose()
    }

    @Test
    fun upcomingHolidaysWithReminderToggle() {
        useManual(jerusalem())
        val main = launchMain()
        main.openCalendar(R.string.tab_holidays)
        lateinit var page: HolidaysFragment
        idleUntil(what = "the holidays") {
            main.calendarPages().filterIsInstance<HolidaysFragment>().firstOrNull()
                ?.takeIf { it.view != null && it.recycler.childCount > 0 }?.also { page = it } != null
        }
        // Every item of the holidays list is expected to be a HolidayItem; any other type fails
        // the cast.
        val items = page.adapter.items.map { it as HolidayItem }
        val now = System.currentTimeMillis()
        // Nine distinct ids together with a size of nine means no holiday appears twice.
        assertEquals(setOf("rosh_ha_shana", "youm_kipur", "succot", "shmini_atzeret", "hanuka", "purim", "pesah",
            "shavuot", "ninth_of_av"), items.map { it.holiday.id }.toSet())
        assertEquals(9, items.size)
        // An item may have already ended today, but none may have ended on an earlier day.
        assertTrue(items.all { it.end > now || DateUtils.isToday(it.end) })
        // The current Hebrew year in Jerusalem's zone; items may belong to it or to the next year.
        val thisYear = JewishDate(Calendar.getInstance(TimeZone.getTimeZone("Asia/Jerusalem"))).jewishYear
        assertTrue(items.all { it.holiday.year.year == thisYear || it.holiday.year.year == thisYear + 1 })

        val first = items[0]
        val row = page.recycler.getChildAt(0)
        // The first row shows exactly two texts: the title, then the date.
        assertEquals(listOf(first.title.toString(), first.date.toString()), row.texts())
        val settings = app.mainApp.settings
        // Cleared so that startedService finds the service started by this click and not an
        // earlier one.
        shadowOf(app).clearStartedServices()
        // The first click turns the reminder off, which shows it starts on. It also asks the
        // scheduler to update.
        row.findViewById<View>(R.id.icon).performClick()
        assertFalse(settings.holidaysNotifications.contains(first.holiday.id))
        assertEquals(SchedulerService.ACTION_UPDATE, startedService(SchedulerService::class.java).action)
        // After idling, the rebound row's icon must show the off state; the row is fetched again
        // because it may have been rebound.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(page.recycler.getChildAt(0).findViewById<View>(R.id.icon).isActivated)
        page.recycler.getChildAt(0).findViewById<View>(R.id.icon).performClick()
        // A second click adds the holiday back.
        assertTrue(settings.holidaysNotifications.contains(first.holiday.id))

        page.recycler.getChildAt(0).performClick()
        assertEquals(first.holiday.id, startedActivity(SpecialActivity::class.java).getStringExtra("holiday"))
    }

    @Test
    fun holidaysStillLoadingWhenTheScreenTurnsAreListedAfterIt() {
        useManual(jerusalem())
        val start = launchHome()
        // The list is worked out in the background; here that work waits until the screen has turned.
        val background = mutableListOf<Runnable>()
        // AsyncTask work is captured instead of run, so it can be held until after the activity is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor { background += it }
        (start.get() as MainActivity).openCalendar(R.string.tab_holidays)
        // Recreates the activity, as when the screen turns.
        start.recreate()
        // The captured tasks run only now. toList takes a copy first, so tasks added while running
        // are not iterated.
        background.toList().forEach { it.run() }
        val main = start.get() as MainActivity
        // The recreated activity must be the one whose holidays page ends up with items.
        idleUntil(what = "the holidays after the turn") {
            main.calendarPages().filterIsInstance<HolidaysFragment>().firstOrNull()
                ?.run { view != null && adapter.items.isNotEmpty() } == true
        }
    }

    @Test
    fun informerShowsDateTorahCountdownAndSpecialLink() {
        val place = jerusalem()
        useManual(place)
        // A phone in Jerusalem: its clock's zone is the place's (the countdown steps whole local days).
        val zone = TimeZone.getDefault()
        // The countdown counts local days, so the default zone must be the place's; finally
        // restores it even when an assertion fails.
        TimeZone.setDefault(place.timeZone)
        try {
            informerOf(place)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun informerOf(place: UserLocation) {
        val main = launchMain()
        syncAsAtStart()
        val informer = main.informer()
        // This week's portion: the coming Saturday's, the next one's once Shabbat is out
        val now = Calendar.getInstance(place.timeZone)
        // Shabbat counts as out only on a Saturday after today's tzais.
        val out = now[Calendar.DAY_OF_WEEK] == Calendar.SATURDAY && now.time.after(zmanim(place).tzais)
        // Days to the coming Saturday, Calendar.SATURDAY being 7: on a Wednesday (4) it adds 3, on
        // a Saturday before nightfall 0, and after nightfall 7.
        val saturday = (now.clone() as Calendar).apply { add(Calendar.DATE, Calendar.SATURDAY - this[Calendar.DAY_OF_WEEK] + if (out) 7 else 0) }
        val week = app.mainApp.articles.currentTorahArticles
        idleUntil(what = "the informer with the special link and the week's portion") {
            // Waits for both the special panel and the week's articles, which arrive separately.
            informer.specialPanelView?.visibility == View.VISIBLE && week.value!!.map { it.id }.sorted() == portionIds(saturday)
        }
        val today = JewishDate(Calendar.getInstance(place.timeZone))
        assertEquals(com.bririzo.util.ComplexDateFormatter(main).formatJewish(today).toString(), informer.dateTextView.text.toString())
        assertTrue(week.value!!.all { informer.chapterTextView.text.contains(it.title) })

        // The same flags as the Jerusalem case in HolidayRulesTest, so the place's local holiday
        // rules apply.
        val year = YearHolidays(today.jewishYear, true, true)
        // If no holiday is left this year, the next year's first holiday is taken.
        val next = year.nextHoliday(today) ?: year.getNextYear().nextHoliday(today)!!
        val start = JewishDate(next.year.year, next.startMonth, next.startDay)
        // gregorianMonth is 0-based, hence the + 1. With today on 10 Dec and a start on 15 Dec,
        // days is 5.
        val days = ChronoUnit.DAYS.between(LocalDate.now(place.timeZone!!.toZoneId()),
            LocalDate.of(start.gregorianYear, start.gregorianMonth + 1, start.gregorianDayOfMonth)).toInt()
        // The countdown text is "До ", the holiday's until-title, a space, and the plural day
        // count.
        assertEquals("До " + main.getString(next.untilTitleResId) + " " +
            main.resources.getQuantityString(R.plurals.days_count, days, days), informer.holidayTextView.text.toString())
        assertEquals("Ханукальный марафон", informer.specialTitleView!!.text.toString())

        informer.specialPanelView!!.performClick()
        // The special panel opens the special page's URL with an ACTION_VIEW intent.
        assertEquals("http://localhost:8765/special/", startedActivity { it.action == Intent.ACTION_VIEW }.dataString)
        informer.findViewById<View>(R.id.holiday).performClick()
        assertEquals(next.id, startedActivity(SpecialActivity::class.java).getStringExtra("holiday"))
        informer.findViewById<View>(R.id.date).performClick()
        idleUntil(what = "the month calendar") { main.calendarPages().any { it is CalendarFragment } }
        // Tapping the date opens the section on its calendar tab.
        assertEquals(CalendarSectionFragment.TAB_CALENDAR,
            (main.supportFragmentManager.findFragmentByTag("calendar") as CalendarSectionFragment).viewPager.currentItem)
    }
}
