/*
 * Runs as a short-lived foreground service that finds the next candle-lighting or holiday event
 * and sets a single alarm for it. When that alarm fires, it starts this same service with
 * ACTION_SHOW_NOTIFICATION, which shows the notification and schedules the next one, so alarms
 * chain one at a time. updateNotifications starts the service with ACTION_UPDATE and skips calls
 * within ten minutes of the last schedule unless forced. doUpdate() picks a location from manual
 * settings, a recent fix, or a bounded wait for a new fix. doUpdate(UserLocation?) then stops
 * listening, cancels the timeout and stops the service before scheduling.
 */
package com.bririzo.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.text.format.DateUtils
import android.util.Log

import androidx.core.content.ContextCompat

import com.bririzo.app.mainApp
import com.bririzo.location.LocationHelper
import com.bririzo.location.UserLocation
import com.bririzo.settings.SettingsService

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import com.kosherjava.zmanim.hebrewcalendar.JewishDate

class SchedulerService : Service(), LocationHelper.Callbacks {

    /**
     * Created in onCreate with this service as its callbacks target, and stopped both in onDestroy
     * and whenever scheduling runs.
     */
    lateinit var locationHelper: LocationHelper

    override fun onCreate() {
        super.onCreate()

        locationHelper = LocationHelper(this, 0, true).apply { callbacks = this@SchedulerService }
    }

    override fun onDestroy() {
        super.onDestroy()

        locationHelper.stopListeningLocation()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        val app = mainApp
        val notifications = app.notifications

        // Runs before any work on every command, because the service is started with
        // startForegroundService by updateNotifications, and on O and later by the alarm's
        // PendingIntent too.
        notifications.onStartForegroundService(this, NotificationManager.SCHEDULER_SERVICE_FOREGROUND_ID)

        when (intent.action) {
            ACTION_UPDATE -> {
                doUpdate()
            }
            ACTION_SHOW_NOTIFICATION -> {
                // A single event can carry both a holiday id and a candle time, and then both
                // notifications are shown; a candle time of 0 means the extra is absent.
                val message = intent.getStringExtra(EXTRA_MESSAGE)
                val type = intent.getStringExtra(EXTRA_HOLIDAY)
                val time = intent.getLongExtra(EXTRA_CANDLE_TIME, 0L)

                if (message != null && type != null) {
                    notifications.showHoliday(message, type)
                }
                if (message != null && time != 0L) {
                    notifications.showCandle(message, time)
                }

                // Rescheduling right after showing keeps the chain going, so the next event gets
                // its alarm.
                doUpdate()
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true)
        }

        // The system will not recreate the service after it is killed; the next alarm or
        // updateNotifications call starts it again.
        return Service.START_NOT_STICKY
    }

    private fun doUpdate() {
        val app = mainApp
        val settings = app.settings
        var userLocation: UserLocation? = null

        // The manual location may still be null, and then the location-seeking branch below is
        // taken.
        if (!settings.autoLocation) {
            // manual input
            userLocation = settings.manualLocation
        }

        val candleEnabled = settings.enabledNotifications.contains(SettingsService.NotificationTypes.CANDLE_LIGHTING)

        // A location is sought only when candle lighting is enabled. When only holidays are
        // enabled, scheduling goes ahead with whatever userLocation is, even null.
        if (userLocation == null && candleEnabled) {
            // Only a known denial skips the location wait and schedules with no location at all.
            if (locationHelper.locationAllowed == false) {
                doUpdate(null)
            } else if (checkLocationSuitable(locationHelper.userLocation)) {
                doUpdate(locationHelper.userLocation)
            } else {
                // Removing any queued timeout before posting keeps at most one timeout pending if
                // doUpdate() runs again while it is still waiting.
                handler.removeCallbacks(locationUpdateTimeout)
                locationHelper.startListeningLocation()
                handler.postDelayed(locationUpdateTimeout, locationUpdateTimeoutValue)
            }
        } else {
            doUpdate(userLocation)
        }
    }

    /**
     * Accepts a fix younger than suitableLocationAge. For example, a fix taken 20 minutes ago
     * passes (20 < 30), while one exactly 30 minutes old does not.
     */
    fun checkLocationSuitable(location: UserLocation?): Boolean {
        if (location == null) {
            return false
        }
        val now = System.currentTimeMillis()
        return now - location.time < suitableLocationAge
    }

    override fun onLocationChanged(helper: LocationHelper, location: Location) {

    }

    /**
     * A denial re-enters doUpdate() instead of waiting out the 15-second timeout.
     */
    override fun onLocationPermissionResolved(helper: LocationHelper, allowed: Boolean) {
        if (!allowed) {
            doUpdate()
        }
    }

    override fun onUserLocationChanged(locationHelper: LocationHelper, location: UserLocation) {
        // Stale fixes are ignored, so listening continues until a fresh fix arrives or the timeout
        // fires.
        if (checkLocationSuitable(location)) {
            locationHelper.stopListeningLocation()
            doUpdate(location)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Posts the timeout runnable to the looper of the thread that creates the service.
     */
    private var handler = Handler()
    private var locationUpdateTimeout = Runnable { onLocationTimedOut() }
    var suitableLocationAge = TimeUnit.MINUTES.toMillis(30)
    var locationUpdateTimeoutValue = TimeUnit.SECONDS.toMillis(15)

    /**
     * Falls back to the helper's last location, which may be stale or null; a null location
     * schedules with the device time zone.
     */
    private fun onLocationTimedOut() {
        Log.i(this.javaClass.simpleName, "Stopping location updates due to time out")
        locationHelper.stopListeningLocation()
        doUpdate(locationHelper.userLocation)
    }

    private fun doUpdate(userLocation: UserLocation?) {
        // Every path ends here. Cancelling the timeout and stopping updates keeps a late fix or
        // timeout from running a second update, and the started service stops once it is done.
        handler.removeCallbacks(locationUpdateTimeout)
        locationHelper.stopListeningLocation()
        stopSelf()

        // Without an AlarmManager nothing is scheduled, and the service has already been told to
        // stop.
        val alarm = getSystemService(ALARM_SERVICE) as? AlarmManager ?: return
        val app = mainApp
        val settings = app.settings
        val candleEnabled = settings.enabledNotifications.contains(SettingsService.NotificationTypes.CANDLE_LIGHTING)
        val holidayEnabled = settings.enabledNotifications.contains(SettingsService.NotificationTypes.HOLIDAYS)
        var event: Scheduler.Event? = null

        if (candleEnabled || holidayEnabled) {
            // The Jewish date is taken in the location's time zone when one is known.
            val tz = userLocation?.timeZone ?: TimeZone.getDefault()
            val calendar = Calendar.getInstance(tz)
            val date = JewishDate(calendar)
            val scheduler = Scheduler(this, date, userLocation, candleEnabled, holidayEnabled)
            // Only the first event after now is scheduled; later events are found when that alarm
            // fires and doUpdate runs again.
            event = scheduler.nextEvents(System.currentTimeMillis(), 1).firstOrNull()
        }

        if (event == null) {
            // Builds a PendingIntent with the same component, action and request code 1 as the
            // scheduled one, so cancel matches and removes any earlier alarm, since extras do not
            // take part in matching.
            val pendingNotificationIntent = Intent(this, SchedulerService::class.java)
            pendingNotificationIntent.action = ACTION_SHOW_NOTIFICATION
            val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(this, 1, pendingNotificationIntent, PendingIntent.FLAG_IMMUTABLE) else PendingIntent.getService(this, 1, pendingNotificationIntent, PendingIntent.FLAG_IMMUTABLE)
            alarm.cancel(pending)
            Log.i(this.javaClass.simpleName, "No notifications is available")
            return
        }

        val intent = Intent(this, SchedulerService::class.java)
        intent.action = ACTION_SHOW_NOTIFICATION
        intent.putExtra(EXTRA_MESSAGE, event.message)
        val holiday = event.holiday
        if (holiday != null) {
            intent.putExtra(EXTRA_HOLIDAY, holiday.id)
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // event's message, holiday and candle time.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val candle = event.candleLighting
        if (candle != null) {
            intent.putExtra(EXTRA_CANDLE_TIME, candle.time)
        }

        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) PendingIntent.getForegroundService(this, 1, intent, flags) else PendingIntent.getService(this, 1, intent, flags)
        var triggerAtMillis = event.time
        // An event at 18:00:00.000 fires at 18:00:01.000, so the now passed on that run is already
        // past event.time.
        triggerAtMillis += 1000 // +1 second
        alarm.cancel(pending)

        // From S onward exact alarms need permission, so without it the inexact set is used, which
        // the system may defer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarm.canScheduleExactAlarms()) {
                alarm.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
            } else {
                alarm.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarm.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pending)
        }

        val triggerAt = DateUtils.formatDateTime(
            this,
            triggerAtMillis,
            DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_DATE
        )
        Log.i(this.javaClass.simpleName, "Scheduled next notification at $triggerAt, message: ${event.message}")

        // Set only when an alarm was actually scheduled; it drives the throttle in
        // updateNotifications.
        notificationsLastUpdate = System.currentTimeMillis()
    }

    companion object {
        /**
         * With force false and the last update at 12:00:00, a call at 12:10:00.000 is skipped (the
         * gap equals the period), while a call one millisecond later runs.
         */
        fun updateNotifications(context: Context, force: Boolean) {
            val now = System.currentTimeMillis()

            // prevent updates too often
            if (!force && now - notificationsLastUpdate <= notificationsUpdatePeriod) {
                return
            }

            val intent = Intent(context, SchedulerService::class.java)
            intent.action = ACTION_UPDATE

            // Any exception from starting the service is printed and dropped, so callers never see
            // it.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Companion state lives per process; it starts at 0, so the first unforced call after the
         * process starts always runs.
         */
        private var notificationsLastUpdate = 0L
        private val notificationsUpdatePeriod = TimeUnit.MINUTES.toMillis(10)

        const val ACTION_UPDATE = "com.bririzo.notification.SchedulerService.ACTION_UPDATE"
        const val ACTION_SHOW_NOTIFICATION = "com.bririzo.notification.SchedulerService.ACTION_SHOW_NOTIFICATION"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_HOLIDAY = "holiday"
        const val EXTRA_CANDLE_TIME = "candle_time"
    }
}
