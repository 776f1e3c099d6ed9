/*
 * Stores user settings in the private settings SharedPreferences file and exposes them as
 * properties. The setters for manual location, enabled types, holiday ids and auto-location write
 * the value and then ask SchedulerService to refresh. Changes to enabled types or holidays are
 * also reported to analytics. Every read goes to preferences, except manualLocation, which is read
 * once at construction and then kept in its backing field. Construction also pushes the current
 * notification flags to analytics as user properties.
 */
package com.bririzo.settings

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.bririzo.app.analytics
import com.bririzo.calendar.YearHolidays
import com.bririzo.location.UserLocation
import com.bririzo.notification.SchedulerService

class SettingsService(val context: Context) {
    enum class NotificationTypes {
        BREAKING_NEWS,
        CANDLE_LIGHTING,
        HOLIDAYS,
    }

    private val preferences: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Read from the stored JSON once at construction, so a write made through another
     * SettingsService instance is not seen here. Setting null removes the key rather than storing
     * an empty value.
     */
    var manualLocation: UserLocation? = preferences
        .getString("manual_location", null)?.let { UserLocation.fromJson(it) }
        set(value) {
            field = value
            val jsonString = value?.toJson()
            preferences.edit {
                if (jsonString != null) {
                    putString("manual_location", jsonString)
                } else {
                    remove("manual_location")
                }
            }
            notifyNotificationsDependenciesChanged()
        }

    var articleContentFontScale
        get() = preferences.getFloat("article_content_font_scale", 1f)
        set(value) {
            preferences.edit { putFloat("article_content_font_scale", value) }
        }
    /**
     * Stored as enum names. When nothing was ever saved, every type counts as enabled, while a
     * saved empty set means none are enabled. Enum.valueOf throws on a stored name that matches no
     * constant.
     */
    var enabledNotifications
        get() = preferences.getStringSet("enabled_notifications", null)?.map {
            NotificationTypes.valueOf(it)
        }?.toSet() ?: NotificationTypes.values().toSet()
        set(value) {
            val valuesNames = value.map { it.name }.toSet()
            preferences.edit { putStringSet("enabled_notifications", valuesNames) }
            // Both calls run after the write, so updateAnalyticsNotificationsProperties reads back
            // the new set through the getter.
            notifyNotificationsDependenciesChanged()
            updateAnalyticsNotificationsProperties()
        }

    /**
     * When no set has been saved, all holiday ids from YearHolidays count as enabled.
     */
    var holidaysNotifications: Set<String>
        get() = preferences
            .getStringSet("holidays_notifications", null) ?: YearHolidays.allHolidaysIds
        set(value) {
            preferences.edit { putStringSet("holidays_notifications", value) }
            notifyNotificationsDependenciesChanged()
            context.analytics.logEvent("set_holidays_notifications", null)
        }

    var autoLocation
        get() = preferences.getBoolean("auto_location", true)
        set(value) {
            preferences.edit { putBoolean("auto_location", value) }
            notifyNotificationsDependenciesChanged()
        }

    /**
     * True when auto location is on or no manual location exists; for example, autoLocation false
     * with manualLocation null still gives true.
     */
    val useAutoLocation
        get() = autoLocation || manualLocation == null

    var userTokenKey: String?
        get() = preferences.getString("user_token_key", null)
        set(value) {
            preferences.edit { putString("user_token_key", value) }
        }

    /**
     * Sends the update action to SchedulerService through startForegroundService. A failure to
     * start it is caught and printed, so the preference write in the calling setter still stands.
     */
    private fun notifyNotificationsDependenciesChanged() {
        val serviceIntent = Intent(context, SchedulerService::class.java).apply {
            action = "com.bririzo.notification.SchedulerService.ACTION_UPDATE"
        }
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateAnalyticsNotificationsProperties() {
        val analytics = context.analytics
        // Reading through the getter means a missing key reports all three flags as true.
        val enabledTypes = enabledNotifications
        val breakingNewsEnabled = enabledTypes.contains(NotificationTypes.BREAKING_NEWS)
        val candleLightingEnabled = enabledTypes.contains(NotificationTypes.CANDLE_LIGHTING)
        val holidaysEnabled = enabledTypes.contains(NotificationTypes.HOLIDAYS)
        analytics.setUserProperty("notifications_breaking", breakingNewsEnabled.toString())
        analytics.setUserProperty("notifications_candles", candleLightingEnabled.toString())
        analytics.setUserProperty("notifications_holidays", holidaysEnabled.toString())
    }

    /**
     * Placed after the property initializers, which Kotlin runs in declaration order, so
     * preferences is already assigned when the getter reads it.
     */
    init {
        updateAnalyticsNotificationsProperties()
    }
}
