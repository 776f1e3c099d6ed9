/*
 * Tracks the device position and turns it into a UserLocation sent to registered listeners. Raw
 * fixes pass through updateCurrentLocation, which keeps the more accurate one. Each accepted fix
 * starts a GeoCoderTask, and when its address comes back, updateUserLocation builds the
 * UserLocation that the userLocation setter broadcasts. Providers are polled only while listeners
 * exist, the activity is resumed and auto location is on; with auto location off, the saved manual
 * location is published instead.
 */
package com.bririzo.location

import android.Manifest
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

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bririzo.app.mainApp

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.max

abstract class LocationActivity : AppCompatActivity() {
    interface OnUserLocationChangedListener {
        fun onUserLocationChanged(activity: LocationActivity, location: UserLocation)
    }

    /**
     * A non-empty list is a precondition for listening to location providers.
     */
    private val listeners = ArrayList<OnUserLocationChangedListener>()
    private var usAddress: Address? = null
    private var nativeAddress: Address? = null
    /**
     * Assigning a fix rebuilds userLocation and starts reverse geocoding of the new position.
     */
    var currentLocation: Location? = null
        private set(value) {
            field = value
            notifyLocationChanged()
        }
    /**
     * Each assignment is sent to all listeners, even when the value is unchanged.
     */
    var userLocation: UserLocation? = null
        private set(value) {
            field = value
            notifyUserLocationChanged()
        }
    /**
     * null until the permission state is known; true once either location permission is granted,
     * false after a request that granted none.
     */
    var locationAllowed: Boolean? = null
        private set

    /**
     * True only while locationListener is registered with at least one provider, which keeps start
     * and stop from running twice.
     */
    private var listeningLocation = false
    /**
     * Limits the permission dialog to one request per activity instance.
     */
    private var permissionRequested = false

    private val locationListener =
        object : LocationListener {
            override fun onLocationChanged(location: Location) {
                updateCurrentLocation(location)
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {

            }

            override fun onProviderEnabled(provider: String) {

            }

            override fun onProviderDisabled(provider: String) {

            }
        }

    fun hasListener(listener: OnUserLocationChangedListener): Boolean {
        return listeners.contains(listener)
    }

    /**
     * Removing first keeps a listener from being added twice; if it was the only one, listening
     * briefly stops and restarts below. A new listener gets the known location at once instead of
     * waiting for the next fix.
     */
    fun addListener(listener: OnUserLocationChangedListener) {
        removeListener(listener)

        listeners.add(listener)
        // in case the location is already known
        userLocation?.run {
            listener.onUserLocationChanged(this@LocationActivity, this)
        }

        val settings = this@LocationActivity.mainApp.settings
        if (settings.useAutoLocation) {
            startListeningLocation()
        }
    }

    /**
     * Returns whether the listener was registered; removing the last one stops provider updates.
     */
    fun removeListener(listener: OnUserLocationChangedListener): Boolean {
        if (listeners.remove(listener)) {
            if (listeners.isEmpty()) {
                stopListeningLocation()
            }
            return true
        }

        return false
    }

    override fun onResume() {
        super.onResume()
        val settings = mainApp.settings
        if (settings.useAutoLocation) {
            startListeningLocation()
        }

        // Recomputed on every resume so that a switch between auto and manual location in settings
        // reaches listeners.
        updateUserLocation()
    }

    override fun onPause() {
        super.onPause()

        stopListeningLocation()
    }

    /**
     * Runs only while locationAllowed is null. Either permission marks location allowed, yet any
     * missing one is still requested once, so a user with only coarse access is asked for fine. If
     * neither is granted, locationAllowed stays null until onRequestPermissionsResult.
     */
    private fun checkPermission() {
        if (locationAllowed == null) {
            val fineLocationAllowed = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION)
            val coarseLocationAllowed = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_COARSE_LOCATION)
            if (fineLocationAllowed == PackageManager.PERMISSION_GRANTED
                    || coarseLocationAllowed == PackageManager.PERMISSION_GRANTED) {
                locationAllowed = true
                notifyLocationPermissionResolved()
            }

            if (!permissionRequested) {
                val permissionToRequest = ArrayList<String>()
                if (fineLocationAllowed != PackageManager.PERMISSION_GRANTED) {
                    permissionToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                if (coarseLocationAllowed != PackageManager.PERMISSION_GRANTED) {
                    permissionToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                if (permissionToRequest.isNotEmpty()) {
                    permissionRequested = true
                    ActivityCompat.requestPermissions(this, permissionToRequest.toTypedArray(), REQUEST_ACCESS_FINE_LOCATION)
                }
            }
        }
    }

    private fun notifyLocationChanged() {
        val currentLocation = currentLocation ?: return
        Log.i(this::class.java.simpleName, "Location changed: $currentLocation")

        updateUserLocation()

        // The UserLocation built just above still uses the previous address until this task
        // finishes.
        GeoCoderTask(this@LocationActivity, currentLocation).execute()
    }

    private fun notifyUserLocationChanged() {
        val userLocation = userLocation ?: return
        listeners.forEach { listener ->
            listener.onUserLocationChanged(this@LocationActivity, userLocation)
        }
    }

    /**
     * The first call may only raise the permission request and return; a later onResume or
     * addListener then starts updates.
     */
    private fun startListeningLocation() {
        if (listeners.isNotEmpty() && !listeningLocation) {
            checkPermission()
            if (locationAllowed != true) {
                return
            }

            try {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val permissionsToCheck = listOf(
                        LocationManager.GPS_PROVIDER to Manifest.permission.ACCESS_FINE_LOCATION,
                        LocationManager.NETWORK_PROVIDER to Manifest.permission.ACCESS_COARSE_LOCATION)
                // Keeps providers whose permission is granted and that are enabled, so GPS is
                // skipped with coarse access only.
                val providers = permissionsToCheck.filter { (_, permission) ->
                    ContextCompat.checkSelfPermission(this@LocationActivity, permission) == PackageManager.PERMISSION_GRANTED
                }.filter { (providerName, _) ->
                    locationManager.isProviderEnabled(providerName)
                }.map { (providerName, _) ->
                    providerName
                }
                if (providers.isNotEmpty()) {
                    // Updates come at most every 3 seconds and after 20 meters of movement; each
                    // provider's last known fix goes through the same accuracy check, so listeners
                    // can get a position before the first update.
                    providers.forEach { providerName ->
                        locationManager.requestLocationUpdates(
                                providerName,
                                TimeUnit.SECONDS.toMillis(3), 20f, locationListener)
                        Log.i(this::class.java.simpleName, "Started listening to location updates on $providerName")
                        val lastLocation = locationManager.getLastKnownLocation(providerName)
                        if (lastLocation != null) {
                            updateCurrentLocation(lastLocation)
                        }
                    }

                    // Stays false when no provider qualifies, so the next call tries again.
                    listeningLocation = true
                }
            } catch (th: Throwable) {
                // Any failure, including a SecurityException from the location calls, is logged
                // and leaves listening off.
                Log.e(this::class.java.simpleName, "Failed to start listening to location", th)
            }
        }
    }

    /**
     * Auto mode needs both a fix and a geocoded native address, otherwise userLocation keeps its
     * old value; regionName is null when maxAddressLineIndex is -1. Manual mode copies the saved
     * location, and a missing one also leaves userLocation unchanged.
     */
    private fun updateUserLocation() {
        val settings = mainApp.settings
        if (settings.useAutoLocation) {
            val currentLocation = currentLocation ?: return
            val address = nativeAddress
            if (address != null) {
                userLocation = UserLocation(
                        latitude = currentLocation.latitude,
                        longitude = currentLocation.longitude,
                        time = currentLocation.time,
                        // altitude may be reported as a negative number
                        elevation = max(0.0, currentLocation.altitude),
                        cityName = address.locality,
                        regionName = if (address.maxAddressLineIndex >= 0) address.getAddressLine(0) else null,
                        countryName = address.countryName,
                        countryCode = address.countryCode?.lowercase(),
                        null
                )
            }
        } else {
            val manualLocation = settings.manualLocation
            if (manualLocation != null) {
                userLocation = manualLocation
            }
        }
    }

    /**
     * Accuracy is a radius in meters, so larger is worse: against a current 15, a new fix of 30 is
     * dropped while 10 or 15 replaces it. Age is ignored, so an older but more precise fix stays.
     */
    private fun updateCurrentLocation(loc: Location) {
        val currentLocation = currentLocation
        if (currentLocation != null) {
            if (loc.accuracy > currentLocation.accuracy) {
                return
            }
            this.currentLocation = loc
        } else {
            this.currentLocation = loc
        }
    }

    /**
     * Does nothing unless listening, so onPause and removal of the last listener can both call it.
     */
    private fun stopListeningLocation() {
        if (listeningLocation) {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(locationListener)
            listeningLocation = false
            Log.i(this::class.java.simpleName, "Stopped listening to location updates")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_ACCESS_FINE_LOCATION -> {
                // Either permission, granted now or before the request, allows location. An empty
                // result, such as a cancelled dialog, grants none.
                locationAllowed = locationAllowed == true || grantResults.contains(PackageManager.PERMISSION_GRANTED)
                // Nothing here starts listening; updates begin at the next startListeningLocation
                // call from onResume or addListener.
                notifyLocationPermissionResolved()
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    private fun notifyLocationPermissionResolved() {
    }

    companion object {
        /**
         * Request code used for both location permissions and matched in
         * onRequestPermissionsResult.
         */
        private const val REQUEST_ACCESS_FINE_LOCATION = 1
    }

    /**
     * Reverse-geocodes one position off the main thread. The result always holds two entries, the
     * address in the default locale and in the US locale, each null when nothing is found or the
     * lookup throws.
     */
    private class GeoCoderTask(val activity: LocationActivity, val location: Location) : AsyncTask<Unit, Unit, List<Address?>>() {
        override fun doInBackground(vararg params: Unit?): List<Address?> {
            try {
                fun queryAddressForLocale(locale: Locale): Address? {
                    val locations = Geocoder(activity.applicationContext, locale)
                            .getFromLocation(location.latitude, location.longitude, 1)
                    return if (locations?.isNotEmpty() == true) locations[0] else null
                }
                val locale = Locale.getDefault()
                return listOf(queryAddressForLocale(locale), queryAddressForLocale(Locale.US))
            } catch (e: Exception) {
                Log.w(this::class.java.simpleName, "Failed to query geocoder", e)
                return listOf(null, null)
            }
        }

        override fun onPostExecute(result: List<Address?>) {
            super.onPostExecute(result)

            // A failed lookup overwrites the earlier address with null, so updateUserLocation then
            // keeps the previous userLocation.
            activity.nativeAddress = result[0]
            activity.usAddress = result[1]

            activity.updateUserLocation()
        }
    }
}
