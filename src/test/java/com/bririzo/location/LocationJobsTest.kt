/*
 * Robolectric tests of how the app finds and uses a location. They cover device fixes reaching
 * listeners and the zmanim page, coarse-only permission, the scheduler service picking a fix, a
 * city chosen in the picker becoming the manual location, out-of-order search answers, and the
 * compass needle. A shadow geocoder places every point in Jerusalem, so titles built from device
 * fixes are predictable. Fixes are fed through the shadow location manager. Search answers and
 * sensor events are injected by the test, so their order and timing are controlled. Helpers such
 * as app, row, useManual and startedActivity come from the calendar tests.
 */
package com.bririzo.location

import android.Manifest
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.R
import com.bririzo.StubServer
import com.bririzo.app.MainActivity
import com.bririzo.app.mainApp
import com.bririzo.calendar.CalendarSectionFragment
import com.bririzo.calendar.ZmanimFragment
import com.bririzo.calendar.app
import com.bririzo.calendar.row
import com.bririzo.calendar.sideMenu
import com.bririzo.calendar.startedActivity
import com.bririzo.calendar.useManual
import com.bririzo.clickTarget
import com.bririzo.idleUntil
import com.bririzo.launchHome
import com.bririzo.launchMain
import com.bririzo.notification.SchedulerService
import com.bririzo.settings.SettingsActivity
import com.bririzo.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** The device's geocoder: every point is in Jerusalem. */
@Implements(Geocoder::class)
class JerusalemGeocoder {
    /**
     * Every lookup, whatever the point or count, returns the same single address.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.getDefault()).apply {
            locality = "Иерусалим"
            countryName = "Израиль"
            countryCode = "IL"
            setAddressLine(0, "Яффо, 1")
        })

    companion object {
        // A static shadow method, so the app sees a geocoder on the device.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

/**
 * Registers the geocoder shadow for every test here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp", shadows = [JerusalemGeocoder::class])
class LocationJobsTest {
    private val moscow = UserLocation(55.7558, 37.6173, 0L, 0.0, "Москва", null, "Россия", "ru", TimeZone.getTimeZone("Europe/Moscow"))
    /**
     * Fetched on each access, so it is the current test's service.
     */
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun allowDeviceLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Together with the permissions, enabling the network provider lets the app ask it for
        // fixes.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** A fix taken [step] times 10 s after the first, so the location manager passes each one on. */
    private fun fix(provider: String, latitude: Double, longitude: Double, accuracy: Float, step: Int = 0) =
        Location(provider).also {
            it.latitude = latitude
            it.longitude = longitude
            it.accuracy = accuracy
            // The wall-clock time is the current time for every fix; only the elapsed time differs
            // by step.
            it.time = System.currentTimeMillis()
            // Step 0 is 10 s, step 1 is 20 s and step 2 is 30 s, so each fix is newer than the one
            // before it.
            it.elapsedRealtimeNanos = TimeUnit.SECONDS.toNanos(10L * (step + 1))
        }

    @Test
    fun deviceFixReachesTheScreensOnce() {
        allowDeviceLocation()
        val start = launchHome()
        val main = start.get() as MainActivity
        // Opening the zmanim page starts the location work that the listener below observes.
        main.showZmanim()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val received = mutableListOf<UserLocation>()
        main.addListener(object : LocationActivity.OnUserLocationChangedListener {
            override fun onUserLocationChanged(activity: LocationActivity, location: UserLocation) {
                received += location
            }
        })
        val lm = shadowOf(locationManager)
        // A 500 m network fix in Tel Aviv comes first.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 32.0853, 34.7818, 500f))
        idleUntil(what = "the network fix") { received.isNotEmpty() }
        // A better GPS fix replaces it; a worse network fix after it is left aside.
        lm.simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.7683, 35.2137, 10f, 1))
        idleUntil(what = "the GPS fix") { received.last().latitude == 31.7683 }
        // An 800 m network fix after it must not displace it.
        lm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 32.7940, 34.9896, 800f, 2))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(31.7683, main.currentLocation!!.latitude, 1e-9)
        assertEquals(31.7683, main.userLocation!!.latitude, 1e-9)
        // Each new location reaches a listener once.
        assertTrue(received.zipWithNext().none { (a, b) -> a === b })

        val zmanim = (main.supportFragmentManager.findFragmentByTag("calendar") as CalendarSectionFragment)
            .childFragmentManager.fragments.filterIsInstance<ZmanimFragment>().single()
        // The title comes from the geocoder's locality and country name.
        assertEquals("Иерусалим, Израиль", zmanim.locationTitleView.text.toString())
        assertTrue(zmanim.adapter.itemCount > 10)

        // Manual location chosen in the settings: the screens take it on their next resume.
        useManual(moscow)
        // The manual location is written while the activity runs; it applies only after a pause
        // and resume.
        start.pause().resume()
        assertEquals(moscow, main.userLocation)
        assertEquals("Москва, Россия", zmanim.locationTitleView.text.toString())
    }

    @Test
    fun approximateLocationAloneServesTheScreens() {
        // The user allows approximate location only, refusing the precise one the app asks for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Only the network provider is enabled, and only coarse permission is granted.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val start = launchHome()
        val main = start.get() as MainActivity
        main.showZmanim()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val asked = shadowOf(main).lastRequestedPermission
        // The app asks for fine location alone.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        start.pause()
        // The refusal is delivered while paused, then the activity resumes.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        start.resume()
        // A network fix must still reach the zmanim page.
        shadowOf(locationManager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.7683, 35.2137, 500f))
        val zmanim = (main.supportFragmentManager.findFragmentByTag("calendar") as CalendarSectionFragment)
            .childFragmentManager.fragments.filterIsInstance<ZmanimFragment>().single()
        idleUntil(what = "the network fix") { zmanim.locationTitleView.text.toString() == "Иерусалим, Израиль" }
    }

    @Test
    fun schedulerTakesTheMoreAccurateDeviceFix() {
        allowDeviceLocation()
        val lm = shadowOf(locationManager)
        // Last known fixes: a 500 m network fix and a 10 m GPS fix in Jerusalem.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 32.0853, 34.7818, 500f))
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 31.7683, 35.2137, 10f))
        // The service is started with ACTION_UPDATE as the app would start it.
        val service = Robolectric.buildService(SchedulerService::class.java,
            Intent(app, SchedulerService::class.java).setAction(SchedulerService.ACTION_UPDATE)).create().startCommand(0, 1).get()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        idleUntil(what = "the scheduled notification") { alarms.peekNextScheduledAlarm() != null }
        // The GPS fix's latitude shows the more accurate fix was taken.
        assertEquals(31.7683, service.locationHelper.userLocation!!.latitude, 1e-9)
        assertEquals("Иерусалим, Израиль", service.locationHelper.userLocation.toString())
        // The alarm the service set fires ACTION_SHOW_NOTIFICATION.
        assertEquals(SchedulerService.ACTION_SHOW_NOTIFICATION,
            shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent.action)
    }

    @Test
    fun pickedCityBecomesTheManualLocation() {
        val main = launchMain()
        // Page 1 of the options is the location page, whose fragment is tagged details_1.
        main.showOptionsPage(1L)
        val settingsController = Robolectric.buildActivity(SettingsActivity::class.java,
            startedActivity(SettingsActivity::class.java)).setup()
        val page = settingsController.get().supportFragmentManager.findFragmentByTag("details_1")!!.requireView()
        // Turning auto location off in the page writes the setting at once.
        page.findViewById<SwitchCompat>(R.id.auto_location).performClick()
        assertFalse(app.mainApp.settings.autoLocation)
        page.findViewById<View>(R.id.search_text).performClick()

        val picker = Robolectric.buildActivity(LocationPickerActivity::class.java,
            startedActivity(LocationPickerActivity::class.java)).setup().get()
        picker.findViewById<EditText>(R.id.search_text).setText("Иерус")
        // The picker's labels follow the device language, so the expected texts do too.
        val ru = Locale.getDefault().language == "ru"
        picker.findViewById<RecyclerView>(R.id.recycler).row(if (ru) "Иерусалим, Израиль" else "Jerusalem, Israel").performClick()
        // Choosing a city finishes the picker.
        idleUntil(what = "the chosen city") { picker.isFinishing }

        val manual = app.mainApp.settings.manualLocation!!
        assertEquals(31.7683, manual.latitude, 1e-9)
        assertEquals(35.2137, manual.longitude, 1e-9)
        assertEquals(if (ru) "Иерусалим" else "Jerusalem", manual.cityName)
        assertEquals("Asia/Jerusalem", manual.timeZone!!.id)
        // The chosen city is marked both in Israel and in Jerusalem.
        assertTrue(manual.inIsrael && manual.inJerusalem)
        // The settings page shows the new place after a pause and resume.
        settingsController.pause().resume()
        assertTrue(page.texts().contains(manual.toString()))
    }

    @Test
    fun citiesListedAreThoseOfTheTextInTheBox() {
        StubServer.start()
        // The places service answers when the test lets it: here the answer to the newer text
        // comes first, the slower one to the text before it after.
        val answers = CopyOnWriteArrayList<Runnable>()
        // Each IO task is queued instead of run, so the test decides when and in which order
        // answers arrive.
        val io = Schedulers.from(Executor { answers += it })
        RxJavaHooks.setOnIOScheduler { io }
        try {
            val picker = Robolectric.buildActivity(LocationPickerActivity::class.java).setup().get()
            // The picker searches once for the empty box on start.
            idleUntil(what = "the search for the empty box") { answers.size == 1 }
            val box = picker.findViewById<EditText>(R.id.search_text)
            box.setText("Бер")
            idleUntil(what = "the search for Бер") { answers.size == 2 }
            box.setText("Берн")
            idleUntil(what = "the search for Берн") { answers.size == 3 }
            // The answer for Берн runs first, then the older one for Бер, each followed by idling
            // the looper.
            for (answer in listOf(answers[2], answers[1])) {
                answer.run()
                shadowOf(android.os.Looper.getMainLooper()).idle()
            }
            // After both answers the list must hold no items.
            assertEquals(0, picker.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        } finally {
            // Restores the default schedulers even when an assertion fails.
            RxJavaHooks.reset()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun compassPointsTowardsJerusalem() {
        useManual(moscow)
        val main = launchMain()
        val sensors = main.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The orientation sensor is registered so the compass has a sensor to listen to.
        val orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        shadowOf(sensors).addSensor(orientation)
        // The compass is reached from its side menu row.
        main.sideMenu().row(main.getString(R.string.navigation_compass)).clickTarget()!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val compass = main.supportFragmentManager.findFragmentByTag("compass") as CompassFragment
        val needle = compass.requireView().findViewById<ImageView>(R.id.imageView)
        val here = moscow.toLocation()
        // Bearing from Moscow to the compass's Jerusalem point.
        val bearing = here.bearingTo(compass.jerusalemLoc)
        val declination = GeomagneticField(here.latitude.toFloat(), here.longitude.toFloat(), 0f,
            System.currentTimeMillis()).declination
        // Sends one orientation event and reads the needle's target angle from the private
        // mToDegrees field of its current animation.
        fun turn(azimuth: Float): Float {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(floatArrayOf(azimuth, 0f, 0f)).build())
            val animation = needle.animation as RotateAnimation
            return RotateAnimation::class.java.getDeclaredField("mToDegrees").apply { isAccessible = true }.getFloat(animation)
        }
        // Facing Jerusalem the needle points straight ahead; turned 90° right, it points 90° left.
        val facing = Math.round(bearing - declination).toFloat()
        assertEquals(0f, turn(facing), 0.5f)
        assertEquals(-90f, turn(facing + 90), 0.5f)
        // The image it turns shows which way it points: a shape narrowing upwards
        val image = (needle.drawable as BitmapDrawable).bitmap
        // Counts the pixels that are not fully transparent in the given rows.
        fun area(rows: IntRange) = rows.sumOf { y -> (0 until image.width).count { x -> Color.alpha(image.getPixel(x, y)) > 0 } }
        // The top half must cover less than half the bottom half's area.
        assertTrue(2 * area(0 until image.height / 2) < area(image.height / 2 until image.height))
    }
}
