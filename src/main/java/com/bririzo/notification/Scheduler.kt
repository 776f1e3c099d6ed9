/*
 * Computes upcoming notification events, namely holiday-eve greetings and candle-lighting
 * reminders. It walks forward one day at a time from a Jewish date for at most 366 days. Each day
 * is checked for a holiday through a per-year YearHolidays cache, and for candle lighting through
 * ZmanimUtils with the location's ZmanimCalendar. Events at or before the caller's start time are
 * dropped. The walk stops once the requested count is reached.
 */
package com.bririzo.notification

import android.content.Context
import android.text.format.DateUtils
import android.util.SparseArray
import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.calendar.YearHolidays
import com.bririzo.calendar.YearHolidays.Holiday
import com.bririzo.calendar.ZmanimUtils
import com.bririzo.location.UserLocation
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import com.kosherjava.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

class Scheduler(
    val context: Context,
    val date: JewishDate,
    val location: UserLocation?,
    val needCandleLighting: Boolean,
    val needHolidays: Boolean) {

    /**
     * One notification to fire at time, in epoch milliseconds. holiday is set for eve greetings
     * and candleLighting for reminders, with the other left null.
     */
    class Event(
        val time: Long,
        val message: String,
        val holiday: Holiday? = null,
        val candleLighting: Date? = null
    )

    /**
     * YearHolidays keyed by Jewish year number, filled lazily by getHoliday and kept for the life
     * of this Scheduler.
     */
    private val holidays = SparseArray<YearHolidays>()

    /**
     * Events are appended day by day, with a day's greeting before its reminder. fromTime is in
     * epoch milliseconds.
     */
    fun nextEvents(fromTime: Long, number: Int): List<Event> {
        val zmanimCalendar = location?.let { ZmanimCalendar(it.toGeoLocation()) }
        /**
         * Passed to isCandleLightingDay and then read back as isNight[0], so it serves as an
         * out-parameter.
         */
        val isNight = BooleanArray(1)

        /**
         * Cloned because forward() changes the date in place, and the date property must stay
         * unchanged for later calls.
         */
        val currentDate = date.clone() as JewishDate

        /**
         * Falls back to the device time zone when there is no location; greeting times are noon in
         * this zone.
         */
        val timezone = location?.timeZone ?: TimeZone.getDefault()
        val calendar = Calendar.getInstance(timezone)

        zmanimCalendar?.candleLightingOffset = location?.candleLightingOffset!!

        /**
         * Holiday ids the user chose to be greeted for; eve greetings for other holidays are
         * skipped.
         */
        val selectedHolidays = context.mainApp.settings.holidaysNotifications

        val events = mutableListOf<Event>()

        /**
         * At most 366 iterations, so when few events turn up the scan stops after about a year and
         * returns what it found.
         */
        for (i in 0 until 366) {
            // JewishDate counts Sunday as 1, so 7 is Saturday. Saturdays get neither kind of
            // event.
            if (currentDate.dayOfWeek == 7) {
                // Every continue must advance the date first, or the next iteration would test the
                // same day again.
                currentDate.forward(Calendar.DATE, 1)
                continue
            }

            val holiday = if (needHolidays) getHoliday(currentDate) else null

            if (holiday != null) {
                if (holiday.eve) {
                    // Calendar months are 0-based, and JewishDate's gregorianMonth is also
                    // 0-based.
                    calendar.set(currentDate.gregorianYear, currentDate.gregorianMonth, currentDate.gregorianDayOfMonth, 12, 0, 0)
                    val time = calendar.timeInMillis
                    val greetings = getHolidayGreetings(holiday.id)
                    // A greetings value of 0 means no greeting text exists for this holiday id.
                    if (greetings != 0 && fromTime < time && holiday.id in selectedHolidays) {
                        val message = context.getString(greetings)
                        events += Event(time, message, holiday)
                    }
                } else {
                    // yom tov days get no candle lighting notification
                    val day = holiday.getDay(currentDate)
                    // Outside Israel the festival days of Pesah and Succot are kept two days each;
                    // in Israel the day after is a weekday of the festival.
                    val second = if (holiday.year.inIsrael) 0 else 1
                    // day counts from 0. Outside Israel (second = 1), Pesah skips days 0, 1, 6 and
                    // 7; in Israel (second = 0) it skips days 0 and 6.
                    val skipDay = when (holiday.id) {
                        "pesah" -> day == 0 || day == second || day == 6 || day == 6 + second
                        "shavuot" -> true
                        "rosh_ha_shana" -> true
                        "youm_kipur" -> true
                        "succot" -> day == 0 || day == second
                        "shmini_atzeret" -> true
                        "simhat_tora" -> true
                        else -> false
                    }
                    if (skipDay) {
                        currentDate.forward(Calendar.DATE, 1)
                        continue
                    }
                }
            }

            if (zmanimCalendar != null && needCandleLighting && ZmanimUtils.isCandleLightingDay(currentDate, holiday, isNight)) {
                // Positions the ZmanimCalendar on this Gregorian date at noon before candle
                // lighting is computed.
                zmanimCalendar.calendar.set(currentDate.gregorianYear, currentDate.gregorianMonth, currentDate.gregorianDayOfMonth, 12, 0)
                val candleLighting = ZmanimUtils.getCandleLighting(zmanimCalendar, isNight[0])
                if (candleLighting != null) {
                    // The reminder fires three hours early. For example, candle lighting at 16:30
                    // gives a 13:30 event, which is dropped if fromTime is 13:30 or later.
                    val threeHourBefore = candleLighting.time - TimeUnit.HOURS.toMillis(3)
                    if (fromTime < threeHourBefore) {
                        // The message shows the actual candle-lighting time in the device's
                        // format, while the event time is the earlier reminder time.
                        val time = DateUtils.formatDateTime(context, candleLighting.time, DateUtils.FORMAT_SHOW_TIME)
                        val message = context.getString(R.string.candle_light_time_notification, time)
                        events += Event(threeHourBefore, message, candleLighting = candleLighting)
                    }
                }
            }

            // Checked only after a whole day, so a day that adds both a greeting and a reminder
            // can push the total one past number.
            if (events.size >= number) {
                break
            }

            currentDate.forward(Calendar.DATE, 1)
        }
        return events
    }


    private fun getHoliday(date: JewishDate): Holiday? {
        // SparseArray.get returns null for a year that is not cached yet.
        var holidays = holidays.get(date.jewishYear)
        if (holidays == null) {
            // Without a location, holidays are built as for outside Israel and outside Jerusalem.
            holidays = YearHolidays(date.jewishYear, location?.inIsrael ?: false, location?.inJerusalem ?: false)
            this.holidays.put(date.jewishYear, holidays)
        }
        return holidays.currentHoliday(date, true)
    }

    companion object {

        /**
         * Maps a holiday id to its eve greeting string resource, or 0 when there is none.
         * nextEvents skips holidays that map to 0.
         */
        fun getHolidayGreetings(id: String): Int {
            return when (id) {
                "rosh_ha_shana" -> R.string.holiday_rosh_ha_shana_eve_notification
                "hanuka" -> R.string.holiday_hanuka_eve_notification
                "succot" -> R.string.holiday_succot_eve_notification
                "pesah" -> R.string.holiday_pesah_eve_notification
                "purim" -> R.string.holiday_purim_eve_notification
                "ninth_of_av" -> R.string.holiday_9_of_ava_eve_notification
                "youm_kipur" -> R.string.holiday_youm_kipur_eve_notification
                "shavuot" -> R.string.holiday_shavuot_eve_notification
                "shmini_atzeret" -> R.string.holiday_shmini_atzeret_eve_notification
                else -> 0
            }
        }
    }
}
