/*
 * Tests SettingsService's stored defaults, the rule for which location is in use, and which
 * setters ask the scheduler service to update. Fresh SettingsService instances on the same context
 * are built to show that values persist across instances.
 */
package com.bririzo.settings

import com.bririzo.calendar.YearHolidays
import com.bririzo.location.UserLocation
import com.bririzo.notification.SchedulerService
import com.bririzo.settings.SettingsService.NotificationTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SettingsServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun defaultsAndTheLocationInUse() {
        val settings = SettingsService(context)
        assertTrue(settings.autoLocation)
        assertNull(settings.manualLocation)
        assertEquals(NotificationTypes.values().toSet(), settings.enabledNotifications)
        assertEquals(YearHolidays.allHolidaysIds, settings.holidaysNotifications)
        assertEquals(1f, settings.articleContentFontScale)

        // The device location stays in use until a manual one exists, which is kept as written.
        settings.autoLocation = false
        // Turning automatic location off is not enough: with no manual location stored, the device
        // location stays in use.
        assertTrue(settings.useAutoLocation)
        val city = UserLocation(32.08, 34.78, 5, 10.0, "Тель-Авив", null, "Израиль", "il", TimeZone.getTimeZone("Asia/Jerusalem"))
        settings.manualLocation = city
        assertFalse(settings.useAutoLocation)
        val reread = SettingsService(context)
        assertEquals(city, reread.manualLocation)
        assertFalse(reread.useAutoLocation)
        // Clearing the manual location puts the device location back in use, even though
        // autoLocation is false.
        reread.manualLocation = null
        assertTrue(SettingsService(context).useAutoLocation)
    }

    @Test
    fun changesThatDecideTheRemindersRescheduleThem() {
        val settings = SettingsService(context)
        val app = shadowOf(context)
        // updates counts the service intents a change started, and fails if any is not
        // ACTION_UPDATE.
        fun updates(change: () -> Unit): Int {
            app.clearStartedServices()
            change()
            return generateSequence { app.nextStartedService }
                .onEach { assertEquals(SchedulerService.ACTION_UPDATE, it.action) }.count()
        }
        // The location and reminder setters each start exactly one update; font scale and the
        // token key start none.
        assertEquals(1, updates { settings.autoLocation = false })
        assertEquals(1, updates { settings.manualLocation = UserLocation(31.78, 35.22, 0) })
        assertEquals(1, updates { settings.enabledNotifications = setOf(NotificationTypes.HOLIDAYS) })
        assertEquals(1, updates { settings.holidaysNotifications = setOf("1") })
        assertEquals(0, updates { settings.articleContentFontScale = 1.5f })
        assertEquals(0, updates { settings.userTokenKey = "key" })

        val reread = SettingsService(context)
        assertEquals(setOf(NotificationTypes.HOLIDAYS), reread.enabledNotifications)
        assertEquals(setOf("1"), reread.holidaysNotifications)
    }
}
