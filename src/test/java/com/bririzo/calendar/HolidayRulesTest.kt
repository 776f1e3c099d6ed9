package com.bririzo.calendar

import com.bririzo.calendar.YearHolidays.Companion.HANUKA
import com.bririzo.calendar.YearHolidays.Companion.PESAH
import com.bririzo.calendar.YearHolidays.Companion.PURIM
import com.bririzo.calendar.YearHolidays.Companion.ROSH_CHODESH
import com.bririzo.calendar.YearHolidays.Companion.ROSH_HA_SHANA
import com.bririzo.calendar.YearHolidays.Companion.SHAVUOT
import com.bririzo.calendar.YearHolidays.Companion.SHMINI_ATZERET
import com.bririzo.calendar.YearHolidays.Companion.SUCCOT
import com.bririzo.calendar.YearHolidays.Companion.YOUM_KIPUR
import com.bririzo.location.UserLocation
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.GregorianCalendar
import java.util.TimeZone

/** The holiday and candle-lighting rules on days whose answers a printed Jewish calendar gives. */
@RunWith(RobolectricTestRunner::class)
class HolidayRulesTest {
    private fun day(y: Int, m: Int, d: Int) = JewishDate(GregorianCalendar(y, m - 1, d))

    private fun YearHolidays.on(y: Int, m: Int, d: Int) = currentHoliday(day(y, m, d), true)?.let {
        if (it.eve) "eve " + it.id else it.id
    }

    /** Whether candles are lit that day, and "night" when only after nightfall. */
    private fun candles(y: Int, m: Int, d: Int, inIsrael: Boolean = false): String? {
        val date = day(y, m, d)
        val night = BooleanArray(1)
        val lit = ZmanimUtils.isCandleLightingDay(date, YearHolidays(date.jewishYear, inIsrael, false)
            .currentHoliday(date, true), night)
        return if (!lit) null else if (night[0]) "night" else "before sunset"
    }

    private fun exodus(y: Int, m: Int, d: Int, inIsrael: Boolean = false) = day(y, m, d).let {
        ZmanimUtils.isExodusDay(it, YearHolidays(it.jewishYear, inIsrael, false).currentHoliday(it, true))
    }

    @Test
    fun holidaysOfACommonAndALeapYear() {
        // 5785: Rosh Hashana 3-4 Oct 2024, Yom Kippur 12 Oct, Sukkot from 17 Oct, Hanukkah 26 Dec to
        // 2 Jan (30-day Kislev), Pesach 13-20 Apr 2025.
        val common = YearHolidays(5785, false, false)
        assertEquals(listOf("eve $ROSH_HA_SHANA", ROSH_HA_SHANA, ROSH_HA_SHANA, null),
            listOf(YearHolidays(5784, false, false).on(2024, 10, 2),
                common.on(2024, 10, 3), common.on(2024, 10, 4), common.on(2024, 10, 6)))
        assertEquals(listOf("eve $YOUM_KIPUR", YOUM_KIPUR, "eve $SUCCOT", SUCCOT),
            listOf(common.on(2024, 10, 11), common.on(2024, 10, 12), common.on(2024, 10, 16), common.on(2024, 10, 17)))
        assertEquals(listOf("eve $HANUKA", HANUKA, HANUKA, null),
            listOf(common.on(2024, 12, 25), common.on(2024, 12, 26), common.on(2025, 1, 2), common.on(2025, 1, 3)))
        assertEquals(listOf("eve $PESAH", PESAH, PESAH, null),
            listOf(common.on(2025, 4, 12), common.on(2025, 4, 13), common.on(2025, 4, 20), common.on(2025, 4, 21)))

        // 5784 is a leap year with a 29-day Kislev: Hanukkah 8-15 Dec 2023, Purim 24 Mar 2024 in
        // Adar II (Shushan Purim 25 Mar in Jerusalem); 30 Adar I (10 Mar) is Rosh Chodesh Adar II.
        val leap = YearHolidays(5784, false, false)
        assertEquals(listOf(HANUKA, HANUKA, null), listOf(leap.on(2023, 12, 8), leap.on(2023, 12, 15), leap.on(2023, 12, 16)))
        assertEquals(listOf("eve $PURIM", PURIM, null),
            listOf(leap.on(2024, 3, 23), leap.on(2024, 3, 24), leap.on(2024, 3, 25)))
        assertEquals(PURIM, YearHolidays(5784, true, true).on(2024, 3, 25))
        assertEquals(listOf(ROSH_CHODESH, ROSH_CHODESH, null, null),
            listOf(leap.on(2024, 3, 10), leap.on(2024, 3, 11), leap.on(2024, 3, 12), leap.on(2024, 2, 8)))
        assertEquals(listOf(ROSH_CHODESH, ROSH_CHODESH), listOf(leap.on(2024, 2, 9), leap.on(2024, 2, 10)))

        // The next holiday: from 16 Tishrei 5786 Shmini Atzeret (its eve first); after the last one
        // of the year, the next year's Rosh Hashana.
        val y5786 = YearHolidays(5786, false, false)
        assertEquals(SHMINI_ATZERET, y5786.nextHoliday(day(2025, 10, 8))!!.id)
        assertEquals(true, y5786.nextHoliday(day(2025, 10, 8), true)!!.eve)
        assertEquals(null, y5786.nextHoliday(day(2026, 9, 2)))
        assertEquals(listOf(ROSH_HA_SHANA, 5787), y5786.getNextYear().nextHoliday(day(2026, 9, 2))!!.let { listOf(it.id, it.year.year) })
    }

    @Test
    fun candleLightingAndEndOfHolidayDays() {
        // Sukkot 5786: eve 6 Oct 2025, first day 7 Oct, Hoshana Rabba 13 Oct (eve of Shmini
        // Atzeret), Shmini Atzeret 14 Oct, Simchat Torah 15 Oct; a plain Friday 24 Oct.
        assertEquals(listOf("before sunset", "night", null, "before sunset", "night", null, "before sunset"),
            listOf(candles(2025, 10, 6), candles(2025, 10, 7), candles(2025, 10, 8), candles(2025, 10, 13),
                candles(2025, 10, 14), candles(2025, 10, 15), candles(2025, 10, 24)))
        // Pesach 5786: eve 1 Apr 2026, 15 Nissan 2 Apr, chol ha-moed 5 Apr, 20-21 Nissan 7-8 Apr.
        assertEquals(listOf("before sunset", "night", null, "before sunset", "night"),
            listOf(candles(2026, 4, 1), candles(2026, 4, 2), candles(2026, 4, 5), candles(2026, 4, 7), candles(2026, 4, 8)))
        // Yom Kippur 2 Oct 2025, Simchat Torah, 16 and 22 Nissan and any Saturday end at nightfall;
        // its eve, 1 Oct, does not.
        assertEquals(listOf(true, true, true, true, true, false, false, false),
            listOf(exodus(2025, 10, 2), exodus(2025, 10, 15), exodus(2026, 4, 3), exodus(2026, 4, 9),
                exodus(2025, 10, 25), exodus(2026, 4, 6), exodus(2025, 10, 14), exodus(2025, 10, 1)))
    }

    @Test
    fun holidaysKeptInIsraelWithoutTheirSecondDays() {
        // In Israel Pesach 5785 ends on 21 Nissan (19 Apr 2025), Shavuot is 2 Jun 2025 alone and
        // Simchat Torah is kept on Shmini Atzeret, 14 Oct 2025.
        val israel = YearHolidays(5785, true, false)
        assertEquals(listOf(PESAH, null, SHAVUOT, null, SHMINI_ATZERET, null),
            listOf(israel.on(2025, 4, 19), israel.on(2025, 4, 20), israel.on(2025, 6, 2), israel.on(2025, 6, 3),
                YearHolidays(5786, true, false).on(2025, 10, 14), YearHolidays(5786, true, false).on(2025, 10, 15)))
        // No candles for a second day: none on 15 Tishrei (7 Oct 2025), Shmini Atzeret, 15 and 21
        // Nissan (2 and 8 Apr 2026); the eves of Shmini Atzeret and of the seventh day keep theirs.
        assertEquals(listOf(null, "before sunset", null, null, "before sunset", null),
            listOf(candles(2025, 10, 7, true), candles(2025, 10, 13, true), candles(2025, 10, 14, true),
                candles(2026, 4, 2, true), candles(2026, 4, 7, true), candles(2026, 4, 8, true)))
        // Each of those days ends at nightfall, the day after it does not.
        assertEquals(listOf(true, false, true, false, true, false, true, false, true, false),
            listOf(exodus(2025, 10, 7, true), exodus(2025, 10, 8, true), exodus(2025, 10, 14, true),
                exodus(2025, 10, 15, true), exodus(2026, 4, 2, true), exodus(2026, 4, 3, true), exodus(2026, 4, 8, true),
                exodus(2026, 4, 9, true), exodus(2025, 6, 2, true), exodus(2025, 6, 3, true)))
    }

    @Test
    fun candleLightingTimeByPlace() {
        fun place(lat: Double, lon: Double, cc: String) =
            UserLocation(lat, lon, 0L, 0.0, null, null, null, cc, TimeZone.getTimeZone("Asia/Jerusalem"))
        val jerusalem = place(31.7683, 35.2137, "il")
        assertEquals(listOf(40.0, 30.0, 30.0, 22.0, 18.0), listOf(jerusalem, place(32.794, 34.9896, "il"),
            place(32.7944, 35.5333, "il"), place(32.0853, 34.7818, "il"), place(55.7558, 37.6173, "ru"))
            .map { it.candleLightingOffset })
        val z = zmanim(jerusalem, GregorianCalendar(2025, 9, 13))
        assertEquals(z.seaLevelSunset!!.time - 40 * 60_000, ZmanimUtils.getCandleLighting(z, false)!!.time)
        assertEquals(z.tzais, ZmanimUtils.getCandleLighting(z, true))
        assertEquals(z.tzais, ZmanimUtils.getExodus(z))
    }
}
