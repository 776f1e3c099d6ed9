package com.bririzo.notification

import android.app.AlarmManager
import android.app.Notification
import com.bririzo.R
import com.bririzo.app.MainActivity
import com.bririzo.app.MainApplication
import com.bririzo.article.SpecialActivity
import com.bririzo.calendar.YearHolidays
import com.bririzo.location.UserLocation
import com.bririzo.settings.SettingsService.NotificationTypes
import com.kosherjava.zmanim.hebrewcalendar.JewishDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val jerusalem = TimeZone.getTimeZone("Asia/Jerusalem")
    private val location = UserLocation(31.778, 35.235, 0L, cityName = "Иерусалим", countryCode = "IL", timeZone = jerusalem)

    /** Runs the services the app asked to start, as Android would. */
    private fun runStartedServices() = generateSequence { shadowOf(app).nextStartedService }.forEach {
        Robolectric.buildService(SchedulerService::class.java, it).create().startCommand(0, 1)
    }

    @Test
    fun alarmStartsTheServiceThatPostsTheReminderOnItsChannel() {
        app.settings.autoLocation = false
        app.settings.manualLocation = location
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        for ((type, channel) in listOf(NotificationTypes.CANDLE_LIGHTING to "zmanim", NotificationTypes.HOLIDAYS to "holidays")) {
            app.settings.enabledNotifications = setOf(type)
            runStartedServices()
            val alarm = alarms.scheduledAlarms.single()
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
            // Started from the background, the service must be allowed to come to the foreground
            assertTrue(shadowOf(alarm.operation).isForegroundService)
            val fired = shadowOf(alarm.operation).savedIntent
            alarms.fireAlarm(alarm)
            runStartedServices()

            val notification = posted.allNotifications.single { it.channelId == channel }
            assertEquals(fired.getStringExtra(SchedulerService.EXTRA_MESSAGE), notification.extras.getString(Notification.EXTRA_TEXT))
            val opens = shadowOf(notification.contentIntent).savedIntent
            if (type == NotificationTypes.CANDLE_LIGHTING) {
                assertEquals(MainActivity.ACTION_SHOW_ZMANIM, opens.action)
            } else {
                assertEquals(SpecialActivity::class.java.name, opens.component!!.className)
                assertEquals(fired.getStringExtra(SchedulerService.EXTRA_HOLIDAY), opens.getStringExtra("holiday"))
            }
            // and has set the alarm again, for the reminder due next
            assertEquals(1, alarms.scheduledAlarms.size)
        }
    }

    @Test
    fun nextEventIsTheEarliestEnabledReminderStillAhead() {
        // 28 Elul 5786 is Thursday 10 September 2026; Friday is the eve of Rosh Hashana
        val thursday = JewishDate(5786, 6, 28)
        fun at(day: Int, hour: Int) = Calendar.getInstance(jerusalem).apply { clear(); set(2026, Calendar.SEPTEMBER, day, hour, 0) }.timeInMillis
        fun dayOf(date: Date) = Calendar.getInstance(jerusalem).apply { time = date }.get(Calendar.DAY_OF_MONTH)
        fun next(from: Long, count: Int = 1, candles: Boolean = true, holidays: Boolean = true, where: UserLocation? = location) =
            Scheduler(app, thursday, where, candles, holidays).nextEvents(from, count)

        // The eve greeting at noon, then the candles of that Friday three hours ahead of lighting
        val (eve, candles) = next(at(10, 0), 2)
        assertEquals(YearHolidays.ROSH_HA_SHANA, eve.holiday!!.id)
        assertEquals(at(11, 12).toDouble(), eve.time.toDouble(), 1000.0)
        assertEquals(app.getString(R.string.holiday_rosh_ha_shana_eve_notification), eve.message)
        assertEquals(11, dayOf(candles.candleLighting!!))
        assertEquals(candles.candleLighting!!.time - TimeUnit.HOURS.toMillis(3), candles.time)

        // Both passed: Saturday and the second day of the holiday give nothing, so the next Friday
        assertEquals(18, dayOf(next(at(11, 19)).single().candleLighting!!))

        // A holiday left out in the settings, or holidays off: the candles come first
        app.settings.holidaysNotifications = YearHolidays.allHolidaysIds - YearHolidays.ROSH_HA_SHANA
        assertNull(next(at(10, 0)).single().holiday)
        app.settings.holidaysNotifications = YearHolidays.allHolidaysIds
        assertNull(next(at(10, 0), holidays = false).single().holiday)

        // Candles off, or no location to light them by: greeting after greeting
        val greetings = listOf(YearHolidays.ROSH_HA_SHANA, YearHolidays.YOUM_KIPUR)
        assertEquals(greetings, next(at(10, 0), 2, candles = false).map { it.holiday!!.id })
        assertEquals(greetings, next(at(10, 0), 2, where = null).map { it.holiday!!.id })
    }

    @Test
    fun inIsraelAFridayOfTheFestivalsWeekdaysHasItsShabbatCandles() {
        // Pesach 5786 begins on Thursday 2 April 2026; in Israel Friday, 16 Nissan, is a weekday of
        // the festival, whose evening's candles are for Shabbat.
        val thursday = Calendar.getInstance(jerusalem).apply { clear(); set(2026, Calendar.APRIL, 2, 8, 0) }
        val candles = Scheduler(app, JewishDate(thursday), location, true, true).nextEvents(thursday.timeInMillis, 1).single()
        assertEquals(3, Calendar.getInstance(jerusalem).apply { time = candles.candleLighting!! }.get(Calendar.DAY_OF_MONTH))
    }
}
