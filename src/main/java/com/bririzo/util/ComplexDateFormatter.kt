/*
 * Formats a JewishDate as day, month name and optional year, in either the Hebrew or the Gregorian
 * calendar, with month names from string-array resources. Hebrew month names come from a
 * HebrewDateFormatter configured once in init, while Gregorian names are looked up directly.
 */
package com.bririzo.util

import android.content.Context
import com.bririzo.R
import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

class ComplexDateFormatter(val context: Context) {

    private val jewishMonths: Array<String> = context.resources.getStringArray(R.array.months_gen_jewish)
    private val gregorMonths: Array<String> = context.resources.getStringArray(R.array.months_gen_gregorian)
    private val jewishFormatter = HebrewDateFormatter()

    init {
        // The formatter gets a copy with months 12 and 13 swapped
        val formatterMonths = jewishMonths.copyOf()
        // The resource array needs at least 14 entries, since indexes 12 and 13 are read; the also
        // block swaps them without a temporary variable, and jewishMonths itself stays unswapped.
        formatterMonths[13] = formatterMonths[12].also {
            formatterMonths[12] = formatterMonths[13]
        }
        jewishFormatter.transliteratedMonthList = formatterMonths
    }

    /**
     * Both calendars read the same date; withYear false gives only day and month, e.g. "5
     * <month>".
     */
    fun format(date: JewishDate, jewish: Boolean, withYear: Boolean = true): CharSequence = if (jewish) formatJewish(date, withYear)
        else formatGregorian(date, withYear)

    fun formatJewish(date: JewishDate, withYear: Boolean = true): CharSequence {
        val dayOfMonth: String = date.jewishDayOfMonth.toString()
        val month = jewishFormatter.formatMonth(date)
        return if (withYear) dayOfMonth + " " + month + " "  + date.jewishYear
            else dayOfMonth + " " + month
    }

    fun formatGregorian(date: JewishDate, withYear: Boolean = true): CharSequence {
        val dayOfMonth = date.gregorianDayOfMonth
        // gregorianMonth is used directly as the array index, so the resource order must match its
        // numbering.
        val month = gregorMonths[date.gregorianMonth]
        return if (withYear) "$dayOfMonth $month ${date.gregorianYear}"
            else "$dayOfMonth $month"
    }

}
