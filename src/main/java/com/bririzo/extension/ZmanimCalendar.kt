package com.bririzo.extension

import java.util.Date
import java.util.concurrent.TimeUnit
import com.kosherjava.zmanim.ZmanimCalendar

/**
 * The [talesAndTfilin] property returns the sunrise offset by a zenith of 101 degrees.
 */
val ZmanimCalendar.talesAndTfilin
    get() = getSunriseOffsetByDegrees(101.0)

/**
 * The [tzeitHaKohavim] property returns the sunset offset by a zenith of 97.3 degrees.
 */
val ZmanimCalendar.tzeitHaKohavim
    get() = getSunsetOffsetByDegrees(97.3)

/**
 * Adds 12 hours to chatzos, so 12:40 gives 00:40 next day; null when chatzos is null.
 */
val ZmanimCalendar.hatzotMidnight: Date?
    get() = chatzos?.let {
        Date(it.time + TimeUnit.HOURS.toMillis(12))
    }
