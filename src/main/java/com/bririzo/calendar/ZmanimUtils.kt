package com.bririzo.calendar

import java.util.Calendar
import java.util.Date

import com.kosherjava.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

object ZmanimUtils {

    // isNight[0] is set when the candles are lit after nightfall rather than before sunset
    fun isCandleLightingDay(date: JewishDate,
                            currentHoliday: YearHolidays.Holiday?,
                            isNight: BooleanArray?): Boolean {
        // Reset first so a reused array never keeps true from an earlier call. Friday returns with
        // false, which means lighting before sunset.
        isNight?.set(0, false)

        if (date.dayOfWeek == Calendar.FRIDAY) {
            return true
        }

        if (currentHoliday == null) {
            return false
        }

        // On the eve of these holidays, lighting is before sunset and isNight stays false.
        if (currentHoliday.eve) {
            when (currentHoliday.id) {
                "rosh_ha_shana",
                "succot",
                "pesah",
                "youm_kipur",
                "shmini_atzeret",
                "shavuot" -> return true
            }
        }

        val day = currentHoliday.getDay(date)
        // In Israel no second festival day follows, so none is lit for at nightfall.
        val secondDay = !currentHoliday.year.inIsrael
        var isNightVar = false
        var isCandleLighting = false

        // day is the index within the holiday, 0 being its first day. Index 0 here means the next
        // lighting is after nightfall.
        when (currentHoliday.id) {
            "rosh_ha_shana" -> isNightVar = (day == 0)
            "shmini_atzeret",
            "shavuot" -> isNightVar = (day == 0) && secondDay
            "succot" -> when (day) {
                0 -> isNightVar = secondDay
                6 -> isCandleLighting = true
            }
            "pesah" -> when (day) {
                0,
                6 -> isNightVar = secondDay
                5 -> isCandleLighting = true
            }
        }

        isNight?.set(0, isNightVar)

        // isCandleLighting alone leaves isNight false, so that day lights before sunset.
        return isNightVar || isCandleLighting
    }

    fun isExodusDay(date: JewishDate, currentHoliday: YearHolidays.Holiday?): Boolean {
        // Every Saturday ends at nightfall, whatever the holiday.
        if (date.dayOfWeek == Calendar.SATURDAY) {
            return true
        }

        // An eve ends at the start of its holiday, not at nightfall.
        if (currentHoliday == null || currentHoliday.eve) {
            return false
        }

        val day = currentHoliday.getDay(date)
        // Outside Israel each festival day below is followed by a second one, and Shmini Atzeret
        // by Simchat Torah; in Israel each ends on its own day.
        val last = if (currentHoliday.year.inIsrael) 0 else 1

        return when (currentHoliday.id) {
            "rosh_ha_shana" -> day == 1
            "succot",
            "shavuot" -> day == last
            "pesah" -> (day == last) || (day == 6 + last)
            "shmini_atzeret" -> currentHoliday.year.inIsrael
            "simhat_tora",
            "youm_kipur" -> day == 0
            else -> false
        }
    }

    fun getCandleLighting(zmanim: ZmanimCalendar, isNight: Boolean): Date? {
        // After nightfall this uses tzais. Otherwise it uses sunset moved earlier by the
        // candleLightingOffset set on zmanim.
        return if (isNight) zmanim.tzais else zmanim.candleLighting
    }

    fun getExodus(zmanim: ZmanimCalendar): Date? {
        return zmanim.tzais
    }
}
