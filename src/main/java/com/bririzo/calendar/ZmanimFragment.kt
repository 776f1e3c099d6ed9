/*
 * Shows the day's halachic times for the user's location as a list. onCreate prepares a date
 * formatter, a Calendar set to the moment of creation and the list adapter. onViewCreated wires
 * the views and calls updateView, which also runs whenever the hosting LocationActivity reports a
 * location while the fragment is resumed. updateView turns the location into a GeoLocation,
 * converts the date to a Jewish date, asks a ZmanimCalendar for each time and hands the resulting
 * ZmanimItem list to the adapter. Candle-lighting and motzey-shabbat rows are added only on days
 * that ZmanimUtils accepts.
 */
package com.bririzo.calendar

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.format.DateUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.calendar.recycler.ZmanimItem
import com.bririzo.calendar.recycler.ZmanimItemAdapter
import com.bririzo.extension.hatzotMidnight
import com.bririzo.extension.talesAndTfilin
import com.bririzo.extension.tzeitHaKohavim
import com.bririzo.location.LocationActivity
import com.bririzo.location.UserLocation
import com.bririzo.settings.MainSettingsFragment
import com.bririzo.util.ComplexDateFormatter
import com.bririzo.view.recycler.AnyAdapter

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import com.kosherjava.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

class ZmanimFragment : Fragment(), LocationActivity.OnUserLocationChangedListener, View.OnClickListener {

    lateinit var dateView: TextView
    lateinit var dateFormatter: ComplexDateFormatter
    lateinit var locationTitleView: TextView

    lateinit var adapter: AnyAdapter
    lateinit var recycler: RecyclerView

    /**
     * Created in onCreate; afterwards only its time zone is changed, by updateView.
     */
    var calendar: Calendar? = null
    /**
     * Stays null until onUserLocationChanged delivers one; while null, updateView shows an empty
     * list.
     */
    var location: UserLocation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        dateFormatter = ComplexDateFormatter(activity!!)
        calendar = Calendar.getInstance()

        adapter = AnyAdapter(activity!!)
        adapter.addItemAdapter(ZmanimItemAdapter(1))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_zmanim, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recycler = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter

        view.findViewById<View>(R.id.location).setOnClickListener(this)
        locationTitleView = view.findViewById(R.id.location_title)
        dateView = view.findViewById(R.id.date)

        view.findViewById<View>(R.id.what_is_zmanim).setOnClickListener(this)

        // On first creation location is still null, so this only clears the title and list; a
        // recreated view reuses the last location kept in the field.
        updateView()
    }

    override fun onResume() {
        super.onResume()

        (activity as? LocationActivity)?.addListener(this)
    }

    override fun onPause() {
        super.onPause()

        (activity as? LocationActivity)?.removeListener(this)
    }

    override fun onUserLocationChanged(activity: LocationActivity,
                                       location: UserLocation) {
        this.location = location

        updateView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.location -> (activity as? MainActivity)?.showOptionsPage(MainSettingsFragment.PAGE_LOCATION)
            R.id.what_is_zmanim -> startActivity(Intent(activity, AboutZmanimActivity::class.java))
        }
    }

    private fun updateView() {
        val userLocation = this.location
        val geoLocation = userLocation?.toGeoLocation()
        val timeZone = geoLocation?.timeZone ?: TimeZone.getDefault()

        val calendar = this.calendar

        // Set before the null check so the title is also cleared when there is no location.
        locationTitleView.text = geoLocation?.locationName

        if (userLocation == null || geoLocation == null || calendar == null) {
            adapter.items = emptyList()
            adapter.notifyDataSetChanged()

            return
        }

        // Mutates the shared field so that JewishCalendar and ZmanimCalendar read the date as it
        // falls at the location, not on the device.
        calendar.timeZone = timeZone

        val jewishCalendar = JewishCalendar(calendar)
        // The same object also serves as a plain JewishDate for the formatter and the holiday
        // lookups.
        val jewishDate: JewishDate = jewishCalendar

        dateView.text = dateFormatter.format(jewishDate, true, true)

        val zmanim = ZmanimCalendar(geoLocation)
        zmanim.calendar = calendar
        zmanim.candleLightingOffset = userLocation.candleLightingOffset

        val format = SimpleDateFormat("HH:mm")
        // Formatting in the location's zone prints local clock times there: a sunset at 16:30 UTC
        // shows as 18:30 for a UTC+2 location.
        format.timeZone = timeZone

        val items = mutableListOf<ZmanimItem>()

        items += buildItem(format, zmanim.alosHashachar, R.string.alot_ha_shahar)
        items += buildItem(format, zmanim.talesAndTfilin, R.string.tales_and_tfilin,
                R.string.tales_and_tfilin_comment)
        items += buildItem(format, zmanim.sunrise, R.string.netz_ha_hama,
                R.string.netz_ha_hama_comment)
        items += buildItem(format, zmanim.sofZmanShmaGRA, R.string.shma,
                R.string.shma_comment)
        items += buildItem(format, zmanim.sofZmanTfilaGRA, R.string.tfila,
                R.string.tfila_comment)
        items += buildItem(format, zmanim.chatzos, R.string.hatzot,
                R.string.hatzot_comment_noon)
        items += buildItem(format, zmanim.minchaGedola, R.string.minha_gdola)
        items += buildItem(format, zmanim.minchaKetana, R.string.minha_ktana)
        items += buildItem(format, zmanim.plagHamincha, R.string.plag_ha_minha)

        // A one-element array gives isCandleLightingDay a second result. It is reset to false and
        // then set when candles are lit at nightfall, for example on Pesah day 0 outside Israel.
        // getCandleLighting then returns tzais instead of candleLighting. On a Friday the method
        // returns before any holiday check, so the flag stays false.
        val isNight = BooleanArray(1)

        val holidays = YearHolidays(
            jewishCalendar.jewishYear, userLocation.inIsrael, userLocation.inJerusalem)
        val currentHoliday = holidays.currentHoliday(jewishDate, true)

        // True on every Friday, on the eve of the six listed holidays, and on some holiday days
        // chosen by their index.
        if (ZmanimUtils.isCandleLightingDay(jewishDate, currentHoliday, isNight)) {
            items += buildItem(format, ZmanimUtils.getCandleLighting(zmanim, isNight[0]),
                R.string.candle_light)
        }

        items += buildItem(format, zmanim.sunset, R.string.shkia,
                R.string.shkia_comment)
        items += buildItem(format, zmanim.tzeitHaKohavim, R.string.tzeit_ha_kohavim,
                R.string.tzeit_ha_kohavim_comment)

        // True on Saturday or on a holiday's closing day, such as Shavuot day 0 in Israel or day 1
        // elsewhere. It is never true on an eve.
        if (ZmanimUtils.isExodusDay(jewishDate, currentHoliday)) {
            items += buildItem(format, ZmanimUtils.getExodus(zmanim), R.string.motzey_shabbat_hag)
        }

        items += buildItem(format, zmanim.hatzotMidnight, R.string.hatzot,
                R.string.hatzot_comment_midnight)
        // shaahZmanisGra is in milliseconds; dividing by 1000 gives the seconds formatElapsedTime
        // expects, so 3,000,000 ms becomes 3000 s, shown as "50:00".
        items += buildItemDuration(zmanim.shaahZmanisGra, R.string.shaa_zmanit,
                R.string.shaa_zmanit_comment)

        // The whole list is replaced, so every row is rebound.
        adapter.items = items
        adapter.notifyDataSetChanged()
    }

    private fun buildTitle(@StringRes nameResId: Int, @StringRes commentResId: Int): CharSequence {
        val name = getString(nameResId)
        // A commentResId of 0 means no comment, and only the name is shown.
        val title = if (commentResId != 0) {
            val comment = getString(commentResId)

            SpannableString("$name ($comment)")
        } else {
            SpannableString(name)
        }

        // The name starts both variants, so bolding its length emboldens the name and leaves the
        // parenthesised comment plain.
        title.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return title
    }

    private fun buildItem(format: DateFormat, date: Date?, @StringRes nameResId: Int,
                          @StringRes commentResId: Int = 0): ZmanimItem {
        val title = buildTitle(nameResId, commentResId)
        // ZmanimCalendar returns null for a time it cannot compute, such as one the sun never
        // reaches at high latitudes; the row then shows "---".
        val time = if (date != null) format.format(date) else "---"

        return ZmanimItem(title, time, false)
    }

    private fun buildItemDuration(duration: Long, @StringRes nameResId: Int,
                                  @StringRes commentResId: Int = 0): ZmanimItem {
        val title = buildTitle(nameResId, commentResId)
        val formatDuration = DateUtils.formatElapsedTime(duration / 1000)
        val time = getString(R.string.duration_in_min, formatDuration)

        return ZmanimItem(title, time, false)
    }
}
