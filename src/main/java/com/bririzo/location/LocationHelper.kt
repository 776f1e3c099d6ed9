/*
 * Tracks the device location, settles location permission and turns each accepted fix into a
 * UserLocation with place names. A caller sets callbacks, calls startListeningLocation and passes
 * the activity's permission result to onRequestPermissionsResult; providers then feed fixes into
 * onLocationChanged. Each accepted fix is reported at once and, when a Geocoder is present, looked
 * up in the background for the default and US locales, after which the default-locale address
 * builds userLocation. The notify methods are called only from the three property setters, so
 * every state change must go through those setters.
 */
package com.bririzo.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * A permissionRequestCode of 0 turns off permission requests, and minTime (3000 ms by default) and
 * minDistance (10 m) go unchanged to requestLocationUpdates for every provider.
 */
class LocationHelper(val context: Context,
                     val permissionRequestCode: Int = 0,
                     val reportLast: Boolean = true,
                     val minTime: Long = TimeUnit.SECONDS.toMillis(3),
                     val minDistance: Float = 10f)
        : LocationListener {

    /**
     * Set only in GeoCoderTask.onPostExecute: index 0 of the result (default locale) and index 1
     * (US locale).
     */
    private var nativeAddress: Address? = null
    private var usAddress: Address? = null

    private var listeningLocation = false

    /**
     * The callback fires only when the new value differs from the stored one.
     */
    var currentLocation: Location? = null
        private set(value) {
            if (field != value) {
                field = value
                notifyLocationChanged()
            }
        }

    /**
     * Null means not yet settled; checkPermission does nothing once this holds a value.
     */
    var locationAllowed: Boolean? = null
        private set(value) {
            if (field != value) {
                field = value
                notifyLocationPermissionResolved()
            }
        }

    /**
     * Unlike the two properties above, this notifies on every assignment, even of an equal value.
     */
    var userLocation: UserLocation? = null
        private set(value) {
            field = value
            notifyUserLocationChanged()
        }

    private var permissionRequested = false

    var callbacks: Callbacks? = null

    /**
     * Sets true when either permission is granted but never sets false itself. It still asks for
     * whichever is missing, once per instance, so coarse granted with fine denied gives true and
     * one request for fine.
     */
    fun checkPermission() {
        if (locationAllowed == null) {
            val fineLocResolution = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocResolution = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fineLocResolution == PackageManager.PERMISSION_GRANTED
                    || coarseLocResolution == PackageManager.PERMISSION_GRANTED) {
                locationAllowed = true
            }
            if (!permissionRequested) {
                val requestedPermissions = mutableListOf<String>()
                if (fineLocResolution != PackageManager.PERMISSION_GRANTED) {
                    requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                if (coarseLocResolution != PackageManager.PERMISSION_GRANTED) {
                    requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                // A request needs an Activity to show the prompt and a nonzero code to match the
                // answer later.
                if (requestedPermissions.isNotEmpty() && context is Activity && permissionRequestCode != 0) {
                    permissionRequested = true
                    ActivityCompat.requestPermissions(context, requestedPermissions.toTypedArray(), permissionRequestCode)
                }
            }
        }
    }

    /**
     * Returns quietly until permission is true; onRequestPermissionsResult does not start
     * listening, so the caller must call this again.
     */
    fun startListeningLocation() {
        if (listeningLocation) {
            return
        }

        checkPermission()
        if (locationAllowed != true) {
            return
        }

        try {
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The network provider needs coarse permission and GPS needs fine; a provider is
            // skipped if its permission is missing or it is disabled.
            val providers = listOf(Pair(LocationManager.NETWORK_PROVIDER, Manifest.permission.ACCESS_COARSE_LOCATION),
                    Pair(LocationManager.GPS_PROVIDER, Manifest.permission.ACCESS_FINE_LOCATION))
                    .filter {
                        ContextCompat.checkSelfPermission(context, it.second) == PackageManager.PERMISSION_GRANTED
                                && locManager.isProviderEnabled(it.first)
                    }
            if (providers.isNotEmpty()) {
                providers.forEach {
                    val provider = it.first
                    locManager.requestLocationUpdates(provider, minTime, minDistance, this)
                    Log.i(this::class.java.simpleName, "Started listening to location updates on $provider")
                    // The last known fix passes through updateCurrentLocation, so it only replaces
                    // a more accurate one already held.
                    val lastKnownLocation = locManager.getLastKnownLocation(provider)
                    if (lastKnownLocation != null && reportLast) {
                        updateCurrentLocation(lastKnownLocation)
                    }
                }
                // Stays false when no provider qualified, so a later call tries again.
                listeningLocation = true
            }
        } catch (error: Throwable) {
            Log.e(this::class.java.simpleName, "Failed to start listening to location", error)
        }
    }

    fun stopListeningLocation() {
        if (listeningLocation) {
            val locManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Unregisters this listener from every provider it was added to.
            locManager.removeUpdates(this)
            listeningLocation = false
            Log.i(this::class.java.simpleName, "Stopped listening to location updates")
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode == permissionRequestCode) {
            // Either permission, granted now or before the request, allows location. An empty
            // array, as from an interrupted request, grants none. Returns true so the caller knows
            // the result was handled here.
            locationAllowed = locationAllowed == true
                    || grantResults.contains(PackageManager.PERMISSION_GRANTED)
            return true
        }
        return false
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
    override fun onLocationChanged(location: Location) {
        updateCurrentLocation(location)
    }

    /**
     * Accuracy is a radius in metres, so larger is worse. With 20 m held, a 50 m fix is dropped
     * and a 5 m or another 20 m fix replaces it.
     */
    private fun updateCurrentLocation(location: Location) {
        currentLocation = currentLocation?.let {
            if (location.accuracy > it.accuracy) it else location
        } ?: location
    }

    private fun notifyLocationPermissionResolved() {
        callbacks?.onLocationPermissionResolved(this, locationAllowed ?: false)
    }

    private fun notifyLocationChanged() {
        currentLocation?.let {
            callbacks?.onLocationChanged(this, it)
            // Without a Geocoder, nativeAddress is never set, so this call leaves userLocation
            // unchanged.
            if (Geocoder.isPresent()) {
                GeoCoderTask(it).execute()
            } else {
                updateUserLocation()
            }
        }
    }

    private fun notifyUserLocationChanged() {
        userLocation?.let {
            callbacks?.onUserLocationChanged(this, it)
        }
    }

    private fun updateUserLocation() {
        // Needs both a fix and a default-locale address. regionName is the first address line, or
        // null when maxAddressLineIndex is -1, meaning no lines.
        currentLocation?.let { crLoc ->
            nativeAddress?.let {
                userLocation = UserLocation(
                        latitude = crLoc.latitude,
                        longitude = crLoc.longitude,
                        time = crLoc.time,
                        elevation = crLoc.altitude,
                        cityName = it.locality,
                        regionName = if (it.maxAddressLineIndex >= 0) it.getAddressLine(0) else null,
                        countryName = it.countryName,
                        countryCode = it.countryCode?.lowercase()
                )
            }
        }
    }

    /**
     * doInBackground runs off the main thread and onPostExecute on it, so the address fields are
     * written on the main thread.
     */
    private inner class GeoCoderTask(val location: Location) : AsyncTask<Unit, Unit, List<Address?>>() {

        override fun doInBackground(vararg params: Unit?): List<Address?> {
            return listOf(queryAddressForLocale(Locale.getDefault()), queryAddressForLocale(Locale.US))
        }

        /**
         * Asks for at most one match; an exception or no match gives null.
         */
        private fun queryAddressForLocale(locale: Locale): Address? {
            try {
                return Geocoder(context.applicationContext, locale)
                        .getFromLocation(location.latitude, location.longitude, 1)
                        ?.firstOrNull()
            } catch (ex: Exception) {
                return null
            }
        }

        override fun onPostExecute(result: List<Address?>) {
            super.onPostExecute(result)
            // A null result clears the stored address, and updateUserLocation then keeps the
            // previous userLocation. It pairs the address with the latest currentLocation, not
            // with this task's location.
            nativeAddress = result[0]
            usAddress = result[1]
            updateUserLocation()
        }
    }

    interface Callbacks {
        fun onLocationChanged(helper: LocationHelper, location: Location)
        fun onLocationPermissionResolved(helper: LocationHelper, allowed: Boolean)
        fun onUserLocationChanged(locationHelper: LocationHelper, location: UserLocation)
    }
}
