/*
 * Builds the calendar screen as one list: a month grid item, and below it the selected day's
 * holiday, candle and exodus times and Torah articles. A CalendarPresenter holds the calendar
 * state and is stored in GlobalCache under the key "presenter", tied to the saved-state bundle.
 * This lets a recreated fragment take over the same presenter, and the presenter is destroyed only
 * on a final exit. The presenter gets this fragment as its view only between onResume and onPause.
 * Location changes from the host activity and date, mode and cell events from CalendarView are
 * passed on to it.
 */
package com.bririzo.calendar

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.article.SpecialActivity
import com.bririzo.article.SpecialFragment
import com.bririzo.calendar.recycler.CalendarArticleItem
import com.bririzo.calendar.recycler.CalendarArticleItemAdapter
import com.bririzo.calendar.recycler.CalendarItem
import com.bririzo.calendar.recycler.CalendarItemAdapter
import com.bririzo.calendar.recycler.ZmanimItem
import com.bririzo.calendar.recycler.ZmanimItemAdapter
import com.bririzo.calendar.view.CalendarView
import com.bririzo.location.LocationActivity
import com.bririzo.location.UserLocation
import com.bririzo.util.GlobalCache
import com.bririzo.view.recycler.AnyAdapter
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import org.jsoup.Jsoup

class CalendarFragment : Fragment(),
    CalendarView.Listener,
    LocationActivity.OnUserLocationChangedListener,
    AnyAdapter.OnItemClickListener
{
    // Set in onCreate, either taken back from GlobalCache or newly created, so it is non-null
    // afterwards unless it is replaced elsewhere.
    var presenter: CalendarPresenter? = null

    lateinit var recycler: RecyclerView
    lateinit var adapter: AnyAdapter
    // The bundle of the last save until the fragment starts again, so onDestroy can tell a
    // recreation from a final exit.
    private var savedState: Bundle? = null

    // When true, the list holds only the calendar item, and a tapped day's details open in a
    // dialog instead.
    val gridMode: Boolean get() = resources.getBoolean(R.bool.grid_mode)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The presenter goes into GlobalCache tied to this bundle, so the instance created from
        // the bundle can take it over.
        presenter?.let { GlobalCache.put("presenter", it, outState) }
        savedState = outState
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wideMode = resources.getBoolean(R.bool.wide_mode)
        val context = requireActivity()
        adapter = AnyAdapter(context)
        adapter.addItemAdapter(CalendarItemAdapter(1, this))
        adapter.addItemAdapter(ZmanimItemAdapter(2, R.layout.item_calendar_zmanim))
        adapter.addItemAdapter(CalendarArticleItemAdapter(3))
        adapter.onItemClickListener = this

        if (savedInstanceState != null)
            // If the bundle yields no cached presenter, the null check below builds a fresh one.
            presenter = GlobalCache.pop("presenter", savedInstanceState) as CalendarPresenter?
        if (presenter == null)
            presenter = createPresenter()
    }

    private fun createPresenter(): CalendarPresenter {
        // mainApp!! throws if the application reference is null.
        return CalendarPresenter(
            mainApp!!
        )
    }

    override fun onStart() {
        super.onStart()
        // Back from the background: the presenter parked in onSaveInstanceState stays with this
        // instance, so it leaves GlobalCache and onDestroy destroys it again.
        savedState?.let { GlobalCache.pop<Any>("presenter", it) }
        savedState = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // A non-null savedState means a save happened after the last onStart, so the instance is
        // being recreated and the presenter must survive for the next one. For example, a rotation
        // runs save then destroy, which skips destroy(), while a back press runs destroy with
        // null, which destroys it.
        if (savedState == null)
            presenter?.destroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // recycler items
        recycler = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        (activity as? LocationActivity)?.addListener(this)
        // Cleared again in onPause, so the presenter holds this fragment only while it is resumed.
        presenter?.view = this
    }

    override fun onPause() {
        super.onPause()
        presenter?.view = null
        (activity as? LocationActivity)?.removeListener(this)
    }

    override fun onUserLocationChanged(activity: LocationActivity, location: UserLocation) {
        presenter?.location = location
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        when (item) {
            is CalendarArticleItem -> {
                var intent: Intent? = null
                // Holiday items open the holidays content of SpecialActivity. Items without a
                // holidayId, such as Torah articles, fall through to ScrollArticleActivity with
                // the item id.
                if (item.holidayId != null) {
                    intent = Intent(requireActivity(), SpecialActivity::class.java).apply {
                        putExtra("type", SpecialFragment.CONTENT_HOLIDAYS)
                        putExtra("holiday", item.holidayId)
                    }
                }
                if (intent == null)
                    intent = ScrollArticleActivity.createIntent(requireActivity(), item.id)
                startActivity(intent)
            }
        }
    }

    fun updateView() {
        presenter?.run {
            // Both subjects must already hold values, or the !! throws.
            val request = requestSubject.value!!
            val cells = cellsSubject.value!!
            val items = mutableListOf<Any>().apply {
                add(CalendarItem(request, cells))
                if (!gridMode)
                    addAll(buildSelectedCellItems())
            }
            adapter.items = items
            adapter.notifyDataSetChanged()
        }
    }

    fun buildSelectedCellItems(): List<Any> {
        // Returns an empty list when there is no presenter or no selected cell.
        val cell = presenter?.selectedCell ?: return emptyList()
        val items = ArrayList<Any>()

        // holiday
        cell.holiday?.let {
            // The order of checks decides the remark: an eve gives 0 even on a mourning day,
            // mourning gives 2, a remarkable holiday day gives 1, and anything else gives 0.
            val remark =
                if (it.eve)
                    0
                else if (YearHolidays.isMourn(it.id))
                    2
                else if (YearHolidays.isRemarkable(it.id, cell.holidayDay))
                    1
                else
                    0
            // The article flag is true only when the holiday maps to a positive section id.
            val article = YearHolidays.getSectionId(it.id) > 0L
            items.add(
                CalendarArticleItem(
                    it.id.hashCode().toLong(),
                    getString(R.string.title_holidays),
                    cell.holidayTitle ?: getString(it.titleResId),
                    getString(it.descriptionResId),
                    remark,
                    it.id,
                    0L,
                    article
                )
            )
        }

        // special zmanim
        cell.formattedCandleTime?.let {
            // Candle-lighting and exodus rows appear only when the cell has those formatted times,
            // each with an empty second text.
            items.add(
                ZmanimItem(
                    getString(R.string.candle_light_time, it),
                    "",
                    false,
                    R.drawable.ic_candles_big
                )
            )
        }
        cell.formattedExodusTime?.let {
            items.add(
                ZmanimItem(
                    getString(R.string.exodus_time, it),
                    "",
                    false,
                    R.drawable.ic_exodus_big
                )
            )
        }

        // torah
        cell.torahArticles?.let {
            // Only the first Torah article carries the section header. Each announcement is HTML
            // reduced to plain text, and a null announcement gives an empty description.
            items.addAll(
                it.mapIndexed { index, article ->
                    CalendarArticleItem(
                        article.id,
                        if (index == 0) getString(R.string.title_torah) else null,
                        article.title,
                        Jsoup.parse(article.content.announcement ?: "").text(),
                        3,
                        null,
                        article.section?.id ?: 0L,
                        true
                    )
                }
            )
        }

        return items
    }

    //implements CalendarView.Listener
    override fun onDateChanged(view: CalendarView) {
        Log.i(javaClass.simpleName, "onDateChanged: ${view.date}")
        // A clone is stored so that later changes to the view's date object do not alter the
        // presenter's date.
        presenter?.date = view.date.clone() as JewishDate
    }

    override fun onModeChanged(view: CalendarView) {
        Log.i(javaClass.simpleName, "onModeChanged: ${view.jewishMode}")
        presenter?.jewishMode = view.jewishMode
    }

    override fun onCellClicked(view: CalendarView, cell: CalendarPresenter.Cell) {
        presenter?.selectedCell = cell
        // The presenter's date follows the tapped cell, built from its Jewish year, month and day.
        val date = JewishDate(cell.jewishYear, cell.jewishMonth, cell.jewishDay)
        presenter?.date = date
        updateView()
        if (gridMode) {
            // In grid mode the day details are shown in a dialog, because updateView left them out
            // of the list.
            val fragment = DayInfoDialogFragment()
            fragment.show(childFragmentManager, "day_info")
        }
    }
}
