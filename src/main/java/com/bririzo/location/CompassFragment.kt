/*
 * Turns the device heading into a rotation of the compass image so that it points toward the fixed
 * location in jerusalemLoc. The host LocationActivity pushes user locations in while the fragment
 * is resumed. Each orientation sensor event, with the display rotation and the local magnetic
 * declination added, gives an angle that animateCompass applies. Sensor events that arrive before
 * any location is known are dropped.
 */
package com.bririzo.location

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bririzo.R
import com.bririzo.view.AppToolbarView

class CompassFragment : Fragment(), SensorEventListener, LocationActivity.OnUserLocationChangedListener {
    companion object {
        fun newInstance(): CompassFragment = CompassFragment()
    }

    private lateinit var mSensorManager: SensorManager
    /**
     * Rotation last applied to the image, in degrees; the next animation starts from it so the
     * needle turns on from where it stopped.
     */
    private var currentDegree: Float = 0f
    private var image: ImageView? = null
    /**
     * Target point for the needle; getAngle subtracts the bearing from the user's position to this
     * point.
     */
    val jerusalemLoc: Location =
            run {
                val location = Location("")
                location.latitude = 31.7962419
                location.longitude = 35.0352739
                location
            }
    /**
     * Set only by onUserLocationChanged; while it is null, onSensorChanged leaves the image
     * untouched.
     */
    private var mCurrentLocation: Location? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_compass, container, false)
        val toolbarView = view.findViewById<View>(R.id.app_toolbar) as AppToolbarView
        toolbarView.title = getString(R.string.navigation_compass)
        image = view.findViewById<View>(R.id.imageView) as ImageView
        mSensorManager = activity!!.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mSensorManager.registerListener(
                this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME)
        return view
    }

    /**
     * Adds the magnetic declination at the user's position and the current time to the sensor
     * heading, then subtracts the bearing to the target. Example: heading 190, declination 4 and
     * bearing 120 give 190 + 4 - 120 = 74.
     */
    private fun getAngle(azimuth: Float, currentLocation: Location): Float {
        return azimuth +
                GeomagneticField(
                        currentLocation.latitude.toFloat(),
                        currentLocation.longitude.toFloat(),
                        currentLocation.altitude.toFloat(),
                        System.currentTimeMillis()).declination -
                currentLocation.bearingTo(jerusalemLoc)
    }

    /**
     * Spins the image around its centre; fillAfter keeps the final angle once the 210 ms animation
     * ends, where otherwise the view would return to its unrotated state.
     */
    private fun animateCompass(degree: Float) {
        val rotateAnimation =
                RotateAnimation(
                        currentDegree,
                        -degree,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f)
        rotateAnimation.duration = 210
        rotateAnimation.fillAfter = true
        image!!.startAnimation(rotateAnimation)

        currentDegree = -degree
    }

    override fun onSensorChanged(event: SensorEvent) {
        // values[0] holds the azimuth and is rounded to whole degrees before the display rotation
        // is added, so 100.4 with the screen at ROTATION_90 becomes 100 + 90 = 190.
        val degree = Math.round(event.values[0]).toFloat()
        // With no attached activity the display counts as unrotated.
        val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: 0
        val right = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val currentLocation = mCurrentLocation
        if (currentLocation != null) {
            val angle = getAngle(degree + right, currentLocation)
            animateCompass(angle)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    override fun onResume() {
        super.onResume()
        (activity as? LocationActivity)?.addListener(this)
        // register for the orientation sensor
        mSensorManager.registerListener(
                this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME)
    }

    override fun onPause() {
        super.onPause()
        // stop the sensor listener
        mSensorManager.unregisterListener(this)
        (activity as? LocationActivity)?.removeListener(this)
    }

    /**
     * Only stores the position; the compass moves on the next sensor event.
     */
    override fun onUserLocationChanged(activity: LocationActivity, location: UserLocation) {
        mCurrentLocation = location.toLocation()
    }
}
