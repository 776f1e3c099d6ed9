/*
 * Lists upcoming holidays and lets the user turn a notification on or off for each one. In
 * onCreate a background task builds items for the current and the next Jewish year, turns each
 * holiday's start and end into Gregorian milliseconds, then filters and sorts them. It hands the
 * list to the adapter on the main thread. Tapping the icon flips the item's flag and adds or
 * removes the holiday id in the saved set in settings. Tapping elsewhere on the row opens the
 * holiday's content screen. The task starts before the view exists, so items may arrive before or
 * after the recycler gets its adapter.
 */
package com.bririzo.calendar

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.article.SpecialActivity
import com.bririzo.article.SpecialFragment
import com.bririzo.calendar.recycler.HolidayItem
import com.bririzo.calendar.recycler.HolidayItemAdapter
import com.bririzo.notification.Scheduler
import com.bririzo.view.recycler.AnyAdapter
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

class HolidaysFragment : Fragment(), AnyAdapter.OnItemClickListener {
    lateinit var adapter: AnyAdapter
    lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = AnyAdapter(requireActivity())
        val holidaysAdapter = HolidayItemAdapter(1)
        adapter.addItemAdapter(holidaysAdapter)
        adapter.onItemClickListener = this
        // One task runs for each fragment instance, so a recreated fragment loads the list again.
        LoadDatesTask().execute()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_holidays, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recycler = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
    }

    /**
     * This is an inner class so that onPostExecute can reach the fragment's adapter. It therefore
     * holds on to the fragment until it finishes.
     */
    inner class LoadDatesTask: AsyncTask<Void, Void, List<Any>>() {
        // Taken on the main thread as the task is made: by the time the background work runs, the
        // fragment may have left its activity (the screen turned, or another screen shown).
        private val activity = requireActivity()

        /**
         * Returns one year's holidays sorted by start. active is true when the holiday's id is
         * already in the saved notification set, so the icon shows the stored choice.
         */
        fun createHolidaysItems(jewishYear: Int): List<HolidayItem> {
            val settings = activity.mainApp.settings
            val holidaysNotifications = settings.holidaysNotifications
            // A single JewishDate is reused for every conversion. The month and day set here are
            // replaced before each read.
            val date = JewishDate(jewishYear, 1, 1)
            return YearHolidays.fromContext(jewishYear, activity).items.map {
                date.setJewishDate(jewishYear, it.startMonth, it.startDay)
                val start = date.gregorianCalendar.time.time
                date.setJewishDate(jewishYear, it.endMonth, it.endDay)
                val end = date.gregorianCalendar.time.time
                val dateText = DateUtils.formatDateRange(activity, start, end, 0)
                val title = activity.getString(it.titleResId)
                val active = holidaysNotifications.contains(it.id)
                HolidayItem(title, dateText, active, it, start, end)
            }.sortedBy { it.start }
        }

        override fun doInBackground(vararg params: Void?): List<Any> {
            val jewishYear = JewishDate().jewishYear
            // Each list is sorted, and every date in the next year falls later, so the joined list
            // stays in start order.
            val items = createHolidaysItems(jewishYear) + createHolidaysItems(jewishYear + 1)
            val nowMillis = System.currentTimeMillis()
            // Upcoming holidays only, one entry per holiday, and only those with greetings. end
            // holds the last day's date, so a holiday on its last day is still upcoming.
            return items.filter {
                it.end > nowMillis || DateUtils.isToday(it.end)
            }.distinctBy {
                // distinctBy keeps the first match, which is the earliest one. A holiday still
                // upcoming this year therefore hides next year's copy.
                it.holiday.id
            }.filter {
                Scheduler.getHolidayGreetings(it.holiday.id) != 0
            }
        }

        override fun onPostExecute(result: List<Any>) {
            // onPostExecute runs on the main thread, where the adapter may be changed. The whole
            // list is replaced and redrawn.
            adapter.items = result
            adapter.notifyDataSetChanged()
        }
    }

    override fun onItemClick(adapter: AnyAdapter, item: Any, position: Int, view: View) {
        if(item is HolidayItem) {
            if(view.id == R.id.icon) {
                // This throws if mainApp is null when the tap arrives.
                val settings = mainApp!!.settings
                // The item is flipped in place, and the saved set is rebuilt with the id added or
                // removed. Then only this row is redrawn.
                item.notificationEnabled = !item.notificationEnabled
                if(item.notificationEnabled) {
                    settings.holidaysNotifications = settings.holidaysNotifications + item.holiday.id
                } else {
                    settings.holidaysNotifications = settings.holidaysNotifications - item.holiday.id
                }
                adapter.notifyItemChanged(position)
            } else {
                // Any tap outside the icon opens the holiday's content, passing the holidays
                // content type and the holiday's id.
                val intent = Intent(activity, SpecialActivity::class.java)
                intent.putExtra("type", SpecialFragment.CONTENT_HOLIDAYS)
                intent.putExtra("holiday", item.holiday.id)
                startActivity(intent)
            }
        }
    }
}
