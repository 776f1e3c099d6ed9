/*
 * Builds three sorted lists of dated entries for one Jewish year and location: main holidays,
 * their eves, and lesser days including every Rosh Chodesh. It then answers which entry covers a
 * given JewishDate and which one comes next. The init block sets the leap-year flag before
 * sorting, because the comparator and every lookup rank months through mapJewishMonth, which reads
 * leapYear to put Tishrei first and Elul last. Lookups compare a date's mapped month and day with
 * each entry's start and end in list order, so the first match wins. Holiday is an inner class so
 * its resource ids can read the owning year's Jerusalem flag, and the companion maps string ids to
 * Android string and array resources and a few flags.
 */
package com.bririzo.calendar

import android.content.Context
import com.bririzo.R
import com.bririzo.location.UserLocation
import com.kosherjava.zmanim.hebrewcalendar.JewishDate

/**
 * year is the Jewish year number, and every entry is dated within it from Tishrei through Elul.
 * inIsrael moves Simchat Torah and shortens Pesach and Shavuot. inJerusalem moves Purim to day 15
 * and picks the Shushan Purim strings.
 */
class YearHolidays(
    val year: Int,
    val inIsrael: Boolean,
    val inJerusalem: Boolean
) {
    /**
     * Main holidays sorted from Tishrei on; this is the only list searched when withEves is false.
     */
    val items:List<Holiday>
    /**
     * Single-day eve entries with eve set. The Rosh Hashana eve on 29 Elul sorts last, so it is
     * the eve of the following year's Rosh Hashana.
     */
    val eves:List<Holiday>
    /**
     * Lesser days plus each Rosh Chodesh; only currentHoliday consults this list, and only when
     * withEves is true.
     */
    val other:List<Holiday>

    /**
     * Must be assigned before any sortHolidays call, since mapJewishMonth reads it and would
     * otherwise see the default false.
     */
    val leapYear: Boolean
    val kislevShort: Boolean

    init {
        val firstMonth = 1
        val firstDay = 1
        // In JewishDate numbering month 1 is Nisan, so this is 1 Nisan of year; it is used only
        // for the year-level flags.
        val jewishDate = JewishDate(year, firstMonth, firstDay)

        leapYear = jewishDate.isJewishLeapYear

        kislevShort = jewishDate.isKislevShort
        // Months whose Rosh Chodesh also falls on day 30 of the previous month
        val day30months =
            intArrayOf(1, 3, 5, 7, 11) + (if (leapYear) intArrayOf(12) else intArrayOf()) +
            (if (jewishDate.isCheshvanLong) intArrayOf(8) else intArrayOf()) +
            (if (!jewishDate.isKislevShort) intArrayOf(9) else intArrayOf())

        val itemsList = ArrayList<Holiday>()

        // Hanuka lasts eight days from 25 Kislev. A 29-day Kislev gives 25–29 plus 1–3 Tevet, and
        // a 30-day one gives 25–30 plus 1–2 Tevet.
        val hanukaEnd = if (kislevShort) 3 else 2
        // Purim falls in the last month: Adar (12) normally, Adar II (13) in a leap year.
        val lastMonthOfYear = if (leapYear) 13 else 12
        val purimDay = if (inJerusalem) 15 else 14

        // Two-day entries use the five-argument constructor; single-day ones use the secondary
        // constructor, whose end equals its start.
        itemsList.add(Holiday(ROSH_HA_SHANA, 1, 7, 2, 7))
        itemsList.add(Holiday(YOUM_KIPUR, 10, 7))
        itemsList.add(Holiday(SUCCOT, 15, 7, 21, 7))
        // In Israel, SHMINI_ATZERET and SIMHAT_TORA both start on 22 Tishrei. The stable sort
        // keeps insertion order, so currentHoliday returns SHMINI_ATZERET on that day.
        itemsList.add(Holiday(SHMINI_ATZERET, 22, 7))
        // In Israel Simchat Torah is kept on Shmini Atzeret itself.
        itemsList.add(Holiday(SIMHAT_TORA, if (inIsrael) 22 else 23, 7))
        itemsList.add(Holiday(ALTER_REBE, 19, 9))
        // This entry spans two months, so currentHoliday matches its Tevet days through the
        // end-month check.
        itemsList.add(Holiday(HANUKA, 25, 9, hanukaEnd, 10))
        itemsList.add(Holiday(TU_BI_SHVAT, 15, 11))
        itemsList.add(Holiday(PURIM, purimDay, lastMonthOfYear))
        // Outside Israel Pesah and Shavuot are kept a day longer.
        itemsList.add(Holiday(PESAH, 15, 1, if (inIsrael) 21 else 22, 1))
        itemsList.add(Holiday(LAG_BA_OMER, 18, 2))
        itemsList.add(Holiday(SHAVUOT, 6, 3, if (inIsrael) 6 else 7, 3))
        itemsList.add(Holiday(DAY_OF_REBE, 3, 4))
        itemsList.add(Holiday(SEVENTEENTH_OF_TAMUZ, 17, 4))
        itemsList.add(Holiday(NINTH_OF_AV, 9, 5))
        itemsList.add(Holiday(TU_BE_AV, 15, 5))
        itemsList.add(Holiday(BESHT, 18, 6))

        sortHolidays(itemsList)
        items = itemsList

        val evesList = ArrayList<Holiday>()
        // A Boolean fourth argument selects the secondary constructor with eve = true.
        evesList.add(Holiday(YOUM_KIPUR, 9, 7, true))
        evesList.add(Holiday(SUCCOT, 14, 7, true))
        evesList.add(Holiday(SHMINI_ATZERET, 21, 7, true))
        evesList.add(Holiday(HANUKA, 24, 9, true))
        // This is 13 Adar, or 14 in Jerusalem, in the same month that Purim uses.
        evesList.add(Holiday(PURIM, purimDay - 1, lastMonthOfYear, true))
        evesList.add(Holiday(PESAH, 14, 1, true))
        evesList.add(Holiday(SHAVUOT, 5, 3, true))
        evesList.add(Holiday(NINTH_OF_AV, 8, 5, true))
        // 29 Elul maps to the last month, so this entry ranks after all others in eves.
        evesList.add(Holiday(ROSH_HA_SHANA, 29, 6, true))

        sortHolidays(evesList)
        eves = evesList

        val otherList = ArrayList<Holiday>()
        otherList.add(Holiday(TENTH_OF_SHVAT, 10, 11))
        // Month 12 is fixed here, so in a leap year this lands in Adar I, not in the month Purim
        // uses.
        otherList.add(Holiday(TWENTY_THIRD_OF_ADAR, 23, 12))
        otherList.add(Holiday(TENTH_OF_TEVET, 10, 10))
        otherList.add(Holiday(MEMORY_OF_RASHAB, 2, 1))
        otherList.add(Holiday(REBE_BIRTHDAY, 11, 1))
        otherList.add(Holiday(PESAH_SHENI, 14, 2))


        // Adds one entry on day 1 of each month, 12 or 13 of them; the bound equals
        // lastMonthOfYear.
        for (month in 1..if (!jewishDate.isJewishLeapYear) 12 else 13)
            otherList.add(Holiday(ROSH_CHODESH, 1, month))
        // Adds a second Rosh Chodesh entry on day 30 of each listed month.
        for (month in day30months)
            otherList.add(Holiday(ROSH_CHODESH, 30, month))

        sortHolidays(otherList)
        other = otherList
    }

    /**
     * Keeps the same location flags. The new instance's nextHoliday returns its first entry for
     * any date of this year, because its year is greater.
     */
    fun getNextYear(): YearHolidays {
        return YearHolidays(year + 1, inIsrael, inJerusalem)
    }

    /**
     * Orders entries by mapped month, then by start day. Kotlin's sortWith is stable, so entries
     * with the same start keep their insertion order. The subtraction stays small because months
     * are at most 13 and days at most 30.
     */
    private fun sortHolidays(holidays: ArrayList<Holiday>){
        holidays.sortWith(Comparator { holiday, holiday2 ->
            var month1 = mapJewishMonth(holiday.startMonth)
            var month2 = mapJewishMonth(holiday2.startMonth)

            if(month1 == month2)
                holiday.startDay - holiday2.startDay
            else
                month1 - month2
        })
    }

    /**
     * Renumbers JewishDate months so the year runs from Tishrei. In a leap year Tishrei 7 maps to
     * 1, Adar I 12 to 6, Adar II 13 to 7, Nisan 1 to 8 and Elul 6 to 13. In a plain year Nisan
     * maps to 7 and Elul to 12.
     */
    fun mapJewishMonth(month: Int) : Int
    {
        return if(month >= 7)
                    month - 6
                else
                    if(leapYear) month + 7 else month + 6
    }

    /**
     * With eves, it checks eves, then items, then other, and returns the first hit. Without eves
     * it checks items only.
     */
    fun currentHoliday(date: JewishDate, withEves: Boolean = false) : Holiday?
    {
        return if(withEves)
            currentHoliday(date, eves) ?: currentHoliday(date, items) ?: currentHoliday(date, other)
        else
            currentHoliday(date, items)
    }

    /**
     * Searches eves and items but never other; first then picks whichever starts sooner.
     */
    fun nextHoliday(date: JewishDate, withEves: Boolean = false) : Holiday?
    {
        return if(withEves)
            first(nextHoliday(date, eves), nextHoliday(date, items))
        else
            nextHoliday(date, items)
    }

    /**
     * When both have the same mapped month and day, the holiday wins, because eve.startDay <
     * holiday.startDay is false. If one side is null, the other is returned, and two nulls give
     * null.
     */
    private fun first(eve: Holiday?, holiday: Holiday?) : Holiday?
    {
        return if((eve != null) && (holiday != null))
            if((mapJewishMonth(eve.startMonth) == mapJewishMonth(holiday.startMonth))) {
                if(eve.startDay < holiday.startDay) eve else holiday
            } else {
                if (mapJewishMonth(eve.startMonth) < mapJewishMonth(holiday.startMonth)) eve else holiday
            }
        else if(eve != null)
            eve
        else if(holiday != null)
            holiday
        else
            null
    }

    /**
     * Returns the first entry, in list order, whose start–end range contains the date; a date from
     * another Jewish year gives null. Example: Hanuka on 2 Tevet after a long Kislev gives month
     * 4, which equals end 4, and endDay 2 is not below 2, so the entry matches.
     */
    private fun currentHoliday(date: JewishDate, holidays: List<Holiday>) : Holiday?
    {
        if(year != date.jewishYear)
            return null
        val month = mapJewishMonth(date.jewishMonth)
        val day = date.jewishDayOfMonth
        for (h in holidays)
        {
            val start = mapJewishMonth(h.startMonth)
            val end = mapJewishMonth(h.endMonth)
            // The date must fall within the range of months, not before startDay in the start
            // month and not after endDay in the end month.
            if((end >= month) && (start <= month) &&
                !((start == month) && (h.startDay > day)) &&
                !((end == month) && (h.endDay < day)))
            {
                return h
            }
        }
        return null
    }

    /**
     * Returns the first entry that starts strictly after the date, so an entry already in progress
     * is skipped. A date from an earlier year gets the first entry; a date from a later year, or
     * one past the last start, gets null.
     */
    private fun nextHoliday(date: JewishDate, holidays: List<Holiday>) : Holiday?
    {
        val currentYear = date.jewishYear
        if(year > currentYear) {
            return holidays.firstOrNull()
        } else if(year != currentYear) {
            return null
        }

        val month = mapJewishMonth(date.jewishMonth)
        val day = date.jewishDayOfMonth
        for (h in holidays)
        {
            val start = mapJewishMonth(h.startMonth)
            if((start > month) ||
                ((start == month) && (h.startDay > day)))
            {
                return h
            }
        }
        return null
    }

    /**
     * Each instance belongs to one YearHolidays and reads that instance's inJerusalem flag for its
     * title strings.
     */
    inner class Holiday (val id: String,
                         val startDay: Int, val startMonth: Int,
                         val endDay: Int, val endMonth: Int,
                         val eve: Boolean = false )
    {
        /**
         * Inside Holiday, year is the owning YearHolidays, which shadows the outer Int year.
         */
        val year: YearHolidays
            get() = this@YearHolidays

        /**
         * Only PURIM changes with inJerusalem; an unknown id throws from getTitleResId.
         */
        val titleResId: Int
            get() = getTitleResId(id, year.inJerusalem)

        val descriptionResId: Int
            get() = getDescriptionResId(id)

        val untilTitleResId: Int
            get() = getUntilTitleResId(id, year.inJerusalem)

        /**
         * Single-day form, where the end day and month equal the start.
         */
        constructor(id: String, startDay: Int, startMonth: Int, eve: Boolean = false) :
                        this(id, startDay, startMonth, startDay, startMonth, eve = eve)

        /**
         * Gives the zero-based day within the holiday, counted only in the start month. Succot
         * starts on 15 Tishrei, so 17 Tishrei gives 2. A date in any other month, including
         * Hanuka's Tevet days, gives -1.
         */
        fun getDay(date: JewishDate) : Int
        {
            val m = date.jewishMonth
            val d = date.jewishDayOfMonth
            return if(m == startMonth) d - startDay else -1
        }
    }

    companion object {
        //Const holidays ids
        const val ROSH_HA_SHANA = "rosh_ha_shana"
        const val YOUM_KIPUR = "youm_kipur"
        const val SUCCOT = "succot"
        const val SHMINI_ATZERET = "shmini_atzeret"
        const val SIMHAT_TORA = "simhat_tora"
        const val HANUKA = "hanuka"
        const val TU_BI_SHVAT = "tu_bi_shvat"
        const val PURIM = "purim"
        const val PESAH = "pesah"
        const val LAG_BA_OMER = "lag_ba_omer"
        const val SHAVUOT = "shavuot"
        const val NINTH_OF_AV = "ninth_of_av"
        const val TU_BE_AV = "tu_be_av"
        const val TENTH_OF_TEVET = "tenth_of_tevet"
        const val TENTH_OF_SHVAT = "tenth_of_shvat"
        const val SEVENTEENTH_OF_TAMUZ = "seventeenth_of_tamuz"
        const val DAY_OF_REBE = "day_of_rebe"
        const val REBE_BIRTHDAY = "rebe_birthday"
        const val ALTER_REBE = "alter_rebe"
        const val MEMORY_OF_RASHAB = "memory_of_rashab"
        const val TWENTY_THIRD_OF_ADAR = "twenty_third_of_adar"
        const val ROSH_CHODESH = "rosh_chodesh"
        const val PESAH_SHENI = "pesah_sheni"
        const val BESHT = "besht"

        /**
         * Holds the same 17 ids that init puts into items.
         */
        val allHolidaysIds = setOf(
            PESAH,
            LAG_BA_OMER,
            SHAVUOT,
            ROSH_HA_SHANA,
            YOUM_KIPUR,
            SUCCOT,
            SHMINI_ATZERET,
            SIMHAT_TORA,
            HANUKA,
            TU_BI_SHVAT,
            PURIM,
            NINTH_OF_AV,
            TU_BE_AV,
            ALTER_REBE,
            SEVENTEENTH_OF_TAMUZ,
            BESHT,
            DAY_OF_REBE
        )

        /**
         * UserLocation.fromContext may give null, and both flags then default to false.
         */
        fun fromContext(year: Int, context: Context) : YearHolidays
        {
            val userLocation = UserLocation.fromContext(context)
            return YearHolidays(year, userLocation?.inIsrael ?: false, userLocation?.inJerusalem ?: false)
        }

        /**
         * Maps the ten ids of articleSections to values from 12 to 25 and adds 9000; PURIM gives
         * 21 + 9000 = 9021. Any other id gives 0, with nothing added.
         */
        fun getSectionId(holiday: String) : Long
        {
            val id = when (holiday) {
                ROSH_HA_SHANA -> 12L
                YOUM_KIPUR -> 14L
                SUCCOT -> 15L
                SIMHAT_TORA -> 18L
                HANUKA -> 19L
                TU_BI_SHVAT -> 20L
                PURIM -> 21L
                PESAH -> 23L
                SHAVUOT -> 24L
                NINTH_OF_AV -> 25L
                else -> 0L
            }
            return if(id == 0L) 0L else id + 9000L
        }

        /**
         * Covers every id constant, and an unknown string throws IllegalStateException. PURIM
         * picks the Shushan Purim string when inJerusalem is true.
         */
        fun getTitleResId(id: String, inJerusalem: Boolean = false) : Int {
            return when (id) {
                ROSH_HA_SHANA -> R.string.holiday_rosh_ha_shana
                YOUM_KIPUR -> R.string.holiday_youm_kipur
                SUCCOT -> R.string.holiday_succot
                SHMINI_ATZERET -> R.string.holiday_shmini_atzeret
                SIMHAT_TORA -> R.string.holiday_simhat_tora
                HANUKA -> R.string.holiday_hanuka
                TU_BI_SHVAT -> R.string.holiday_tu_bi_shvat
                PURIM -> if(inJerusalem) R.string.holiday_shushan_purim else R.string.holiday_purim
                PESAH -> R.string.holiday_pesah
                LAG_BA_OMER -> R.string.holiday_lag_ba_omer
                SHAVUOT -> R.string.holiday_shavuot
                NINTH_OF_AV -> R.string.holiday_9_of_ava
                TU_BE_AV -> R.string.holiday_tu_be_av
                TENTH_OF_TEVET -> R.string.holiday_tenth_of_tevet
                TENTH_OF_SHVAT -> R.string.holiday_tenth_of_shvat
                SEVENTEENTH_OF_TAMUZ -> R.string.holiday_seventeenth_of_tamuz
                DAY_OF_REBE -> R.string.holiday_day_of_rebe
                REBE_BIRTHDAY -> R.string.holiday_rebe_birthday
                ALTER_REBE -> R.string.holiday_alter_rebe
                MEMORY_OF_RASHAB -> R.string.holiday_memory_of_rashab
                TWENTY_THIRD_OF_ADAR -> R.string.holiday_twenty_third_of_adar
                ROSH_CHODESH -> R.string.holiday_rosh_chodesh
                PESAH_SHENI -> R.string.holiday_pesah_sheni
                BESHT -> R.string.holiday_besht
                else -> throw IllegalStateException("Unknown holiday id $id")
            }
        }

        /**
         * Covers the same ids as getTitleResId but has no location variant; an unknown id throws.
         */
        fun getDescriptionResId(id: String): Int {
            return when (id) {
                ROSH_HA_SHANA -> R.string.holiday_rosh_ha_shana_description
                YOUM_KIPUR -> R.string.holiday_youm_kipur_description
                SUCCOT -> R.string.holiday_succot_description
                SHMINI_ATZERET -> R.string.holiday_shmini_atzeret_description
                SIMHAT_TORA -> R.string.holiday_simhat_tora_description
                HANUKA -> R.string.holiday_hanuka_description
                TU_BI_SHVAT -> R.string.holiday_tu_bi_shvat_description
                PURIM -> R.string.holiday_purim_description
                PESAH -> R.string.holiday_pesah_description
                LAG_BA_OMER -> R.string.holiday_lag_ba_omer_description
                SHAVUOT -> R.string.holiday_shavuot_description
                NINTH_OF_AV -> R.string.holiday_9_of_ava_description
                TU_BE_AV -> R.string.holiday_tu_be_av_description
                TENTH_OF_TEVET -> R.string.holiday_tenth_of_tevet_description
                TENTH_OF_SHVAT -> R.string.holiday_tenth_of_shvat_description
                SEVENTEENTH_OF_TAMUZ -> R.string.holiday_seventeenth_of_tamuz_description
                DAY_OF_REBE -> R.string.holiday_day_of_rebe_description
                REBE_BIRTHDAY -> R.string.holiday_rebe_birthday_description
                ALTER_REBE -> R.string.holiday_alter_rebe_description
                MEMORY_OF_RASHAB -> R.string.holiday_memory_of_rashab_description
                TWENTY_THIRD_OF_ADAR -> R.string.holiday_twenty_third_of_adar_description
                ROSH_CHODESH -> R.string.holiday_rosh_chodesh_description
                PESAH_SHENI -> R.string.holiday_pesah_sheni_description
                BESHT -> R.string.holiday_besht_description
                else -> throw IllegalStateException("Unknown holiday id $id")
            }
        }

        /**
         * Mirrors getTitleResId, including the Jerusalem switch for Purim and the throw on an
         * unknown id.
         */
        fun getUntilTitleResId(id: String, inJerusalem: Boolean = false) : Int {
            return when (id) {
                ROSH_HA_SHANA -> R.string.holiday_until_rosh_ha_shana
                YOUM_KIPUR -> R.string.holiday_until_youm_kipur
                SUCCOT -> R.string.holiday_until_succot
                SHMINI_ATZERET -> R.string.holiday_until_shmini_atzeret
                SIMHAT_TORA -> R.string.holiday_until_simhat_tora
                HANUKA -> R.string.holiday_until_hanuka
                TU_BI_SHVAT -> R.string.holiday_until_tu_bi_shvat
                PURIM -> if(inJerusalem) R.string.holiday_until_shushan_purim else R.string.holiday_until_purim
                PESAH -> R.string.holiday_until_pesah
                LAG_BA_OMER -> R.string.holiday_until_lag_ba_omer
                SHAVUOT -> R.string.holiday_until_shavuot
                NINTH_OF_AV -> R.string.holiday_until_9_of_ava
                TU_BE_AV -> R.string.holiday_until_tu_be_av
                TENTH_OF_TEVET -> R.string.holiday_until_tenth_of_tevet
                TENTH_OF_SHVAT -> R.string.holiday_until_tenth_of_shvat
                SEVENTEENTH_OF_TAMUZ -> R.string.holiday_until_seventeenth_of_tamuz
                DAY_OF_REBE -> R.string.holiday_until_day_of_rebe
                REBE_BIRTHDAY -> R.string.holiday_until_rebe_birthday
                ALTER_REBE -> R.string.holiday_until_alter_rebe
                MEMORY_OF_RASHAB -> R.string.holiday_until_memory_of_rashab
                TWENTY_THIRD_OF_ADAR -> R.string.holiday_until_twenty_third_of_adar
                ROSH_CHODESH -> R.string.holiday_until_rosh_chodesh
                PESAH_SHENI -> R.string.holiday_until_pesah_sheni
                BESHT -> R.string.holiday_until_besht
                else -> throw IllegalStateException("Unknown holiday id $id")
            }
        }

        /**
         * Only five ids have a days array; every other id gives 0.
         */
        fun getDaysArrayId(id: String) : Int
        {
            return when (id) {
                ROSH_HA_SHANA -> R.array.holiday_rosh_ha_shana_days
                HANUKA -> R.array.holiday_hanuka_days
                SUCCOT -> R.array.holiday_succot_days
                PESAH -> R.array.holiday_pesah_days
                SHAVUOT -> R.array.holiday_shavuot_days
                else -> 0
            }
        }

        /**
         * If day is counted as getDay counts it, SUCCOT is remarkable on 15 and 16 Tishrei, and
         * PESAH on 15, 16, 21 and 22 Nisan. The other seven listed ids are remarkable on any day,
         * and all remaining ids never are.
         */
        fun isRemarkable(id: String, day: Int) : Boolean
        {
            return when (id) {
                ROSH_HA_SHANA -> true
                YOUM_KIPUR -> true
                SUCCOT -> (day == 0) || (day == 1)
                PURIM -> true
                PESAH -> (day == 0) || (day == 1) ||
                        (day == 6) || (day == 7)
                SHAVUOT -> true
                HANUKA -> true
                SIMHAT_TORA -> true
                SHMINI_ATZERET -> true
                else -> false
            }
        }

        /**
         * True for the five listed ids only.
         */
        fun isMourn(id: String) : Boolean
        {
            return when (id) {
                NINTH_OF_AV -> true
                TENTH_OF_TEVET -> true
                SEVENTEENTH_OF_TAMUZ -> true
                DAY_OF_REBE -> true
                MEMORY_OF_RASHAB -> true
                else -> false
            }
        }

        /**
         * Holds the same ten ids, in the same order, that getSectionId maps to a non-zero value.
         */
        val articleSections = listOf(
            ROSH_HA_SHANA,
            YOUM_KIPUR,
            SUCCOT,
            SIMHAT_TORA,
            HANUKA,
            TU_BI_SHVAT,
            PURIM,
            PESAH,
            SHAVUOT,
            NINTH_OF_AV
        )
    }
}
