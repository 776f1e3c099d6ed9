/*
 * Models a user's position with optional place names and time zone, and derives Israel and city
 * checks and a candle-lighting offset from it. The city checks use a flat distance in degrees
 * against the fixed centre-and-radius arrays in the companion object. The same instance converts
 * to a JSON string, a map LatLng, a zmanim GeoLocation and an Android Location. fromJson reads
 * back what toJson writes. fromContext chooses between the activity's automatic location and the
 * saved manual one, based on settings.
 */
package com.bririzo.location

import android.content.Context
import android.location.Location
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.bririzo.app.mainApp
import com.kosherjava.zmanim.util.GeoLocation
import org.json.JSONObject
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.sqrt

data class UserLocation(
    val latitude: Double,
    val longitude: Double,
    val time: Long,
    val elevation: Double = 0.0,
    val cityName: String? = null,
    val regionName: String? = null,
    val countryName: String? = null,
    val countryCode: String? = null,
    val timeZone: TimeZone? = null
) {

    /**
     * A null country code gives false; the lowercase call makes "IL" and "il" both match.
     */
    val inIsrael: Boolean get() = countryCode?.lowercase() == "il"

    val inJerusalem: Boolean get() = checkInLocation(JERUSALEM_LOC)

    /**
     * The branch order sets priority, and the city checks need no country code. A point 0.01° from
     * the Jerusalem centre gives 40 even when inIsrael is also true, while an Israeli point
     * outside all three circles gives 22.
     */
    val candleLightingOffset: Double get() {
        return when {
            checkInLocation(TIBERIAS_LOC) || checkInLocation(HAIFA_LOC) -> 30.0
            inJerusalem -> 40.0
            inIsrael -> 22.0
            else -> 18.0
        }
    }

    // location holds latitude, longitude and a radius in km; 110.574 km is roughly one degree of latitude
    private fun checkInLocation(location: DoubleArray): Boolean {
        val dx = latitude - location[0]
        val dy = longitude - location[1]
        // Latitude and longitude differences are combined unscaled, so the region is a circle in
        // degree space.
        val distance = sqrt(dx*dx + dy*dy)
        // The Jerusalem radius of 6 km becomes 6 / 110.574 ≈ 0.0543°, so a point 0.05° north of
        // the centre counts as inside.
        return distance <= location[2] / 110.574
    }

    /**
     * Priority runs city+country, then region+country, then country alone, then city alone, then
     * raw coordinates, for example "(31.7, 35.2)" when all names are null.
     */
    override fun toString(): String {
        return when {
            countryName != null ->
                if (cityName != null) "$cityName, $countryName"
                else if (regionName != null) "$regionName, $countryName"
                else countryName
            cityName != null ->
                cityName
            else -> "(${latitude}, ${longitude})"
        }
    }

    /**
     * Android's JSONObject.put removes the key for a null value, so absent names and time zone are
     * omitted rather than written as null; fromJson's has() checks rely on this.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("latitude", latitude)
        json.put("longitude", longitude)
        json.put("time", time)
        json.put("elevation", elevation)
        json.put("city", cityName)
        json.put("country", countryName)
        json.put("region", regionName)
        json.put("country_code", countryCode)
        json.put("time_zone", timeZone?.id)
        return json.toString()
    }

    fun toLatLng(): LatLng {
        return LatLng(latitude, longitude)
    }

    /**
     * Negative elevation is clamped to 0, and a missing time zone falls back to the device
     * default.
     */
    fun toGeoLocation(): GeoLocation {
        return GeoLocation(toString(), latitude, longitude, max(0.0, elevation), timeZone ?: TimeZone.getDefault())
    }

    fun toLocation(): Location {
        val location = Location("gps")
        location.latitude = latitude
        location.longitude = longitude
        location.altitude = max(0.0, elevation)
        location.time = time
        return location
    }

    companion object {
        /**
         * Automatic mode returns a location only when the context is a LocationActivity; any other
         * context yields null.
         */
        fun fromContext(context: Context): UserLocation? {
            val settings = context.mainApp.settings
            val useAutoLocation = settings.useAutoLocation
            var location: UserLocation? = null
            if (useAutoLocation) {
                val locationActivity = context as? LocationActivity
                if (locationActivity != null) {
                    location = locationActivity.userLocation
                }
            }
            else {
                location = settings.manualLocation
            }
            return location
        }

        /**
         * Latitude, longitude, time and elevation are required; a missing one or malformed JSON
         * throws, is logged and gives null. An unknown time zone id becomes GMT through
         * TimeZone.getTimeZone.
         */
        fun fromJson(locationJson: String): UserLocation? {
            try {
                val json = JSONObject(locationJson)
                val latitude = json.getDouble("latitude")
                val longitude = json.getDouble("longitude")
                val time = json.getLong("time")
                val elevation = json.getDouble("elevation")
                val cityName = if (json.has("city")) json.getString("city") else null
                val countryName = if (json.has("country")) json.getString("country") else null
                val regionName = if (json.has("region")) json.getString("region") else null
                val countryCode = if (json.has("country_code")) json.getString("country_code") else null
                val timeZoneId = if (json.has("time_zone")) json.getString("time_zone") else null
                val timeZone = timeZoneId?.let { TimeZone.getTimeZone(it) }
                return UserLocation(latitude, longitude, time, elevation, cityName, regionName, countryName, countryCode, timeZone)
            }
            catch (e: Exception) {
                Log.e("UserLocation", "Failed to parse user location", e)
            }
            return null
        }

        /**
         * Each array is latitude, longitude and radius in km, as read by checkInLocation.
         */
        val JERUSALEM_LOC = doubleArrayOf(31.783333, 35.216667, 6.0)

        val HAIFA_LOC = doubleArrayOf(32.8, 34.9833, 6.0)

        val TIBERIAS_LOC = doubleArrayOf(32.794444, 35.533333, 2.0)
    }
}
