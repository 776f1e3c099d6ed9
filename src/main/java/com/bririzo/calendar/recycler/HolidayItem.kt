package com.bririzo.calendar.recycler

import com.bririzo.calendar.YearHolidays

/**
 * start and end are epoch milliseconds of the holiday's first and last day. notificationEnabled
 * is changed in place when the reminder is toggled.
 */
class HolidayItem(
        val title: CharSequence,
        val date: CharSequence,
        var notificationEnabled: Boolean,
        val holiday: YearHolidays.Holiday,
        val start: Long,
        val end: Long
)
