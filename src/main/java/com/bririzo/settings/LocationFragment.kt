/*
 * Settings screen for choosing between automatic and manual location: a switch stores the
 * autoLocation flag in SettingsService, and a text field shows either the detected or the manually
 * chosen location. Each toggle and each onResume runs updateView. It enables or disables the field
 * and registers or removes this fragment as a listener on the hosting LocationActivity. onPause
 * always removes the listener, so location updates arrive only while the fragment is resumed.
 */
package com.bririzo.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.location.LocationActivity
import com.bririzo.location.LocationPickerActivity
import com.bririzo.location.UserLocation

class LocationFragment : Fragment(), CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, LocationActivity.OnUserLocationChangedListener {
    private lateinit var autoLocationSwitch: SwitchCompat
    private lateinit var searchView: TextView
    private lateinit var settings: SettingsService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read in onCreate so it is ready before onViewCreated uses it; the !! throws if mainApp
        // is null.
        settings = mainApp!!.settings
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_settings_location, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // isChecked is set before the listener is attached, so loading the saved value does not
        // call onCheckedChanged and write it back.
        autoLocationSwitch = view.findViewById<SwitchCompat>(R.id.auto_location).apply {
            isChecked = settings.autoLocation
            setOnCheckedChangeListener(this@LocationFragment)
        }
        searchView = view.findViewById<TextView>(R.id.search_text).apply {
            setOnClickListener(this@LocationFragment)
        }
        // Skipped on restore; onResume calls updateView afterwards and sets the text anyway.
        if (savedInstanceState == null) {
            val location = settings.manualLocation
            searchView.text = location?.toString() ?: ""
        }
    }

    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (button.id) {
            R.id.auto_location -> {
                settings.autoLocation = isChecked
                updateView()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.search_text -> startActivity(Intent(activity, LocationPickerActivity::class.java))
        }
    }

    private fun updateView() {
        if (settings.autoLocation) {
            // If the host is not a LocationActivity, the field is still disabled, but its text is
            // not updated and nothing listens.
            val activity = (activity as? LocationActivity)
            searchView.apply {
                isEnabled = false
                isClickable = false
            }
            activity?.let {
                val location = activity.userLocation
                // Shows the last known location, or a searching message until the first
                // onUserLocationChanged arrives.
                searchView.text = location?.toString() ?: getString(R.string.searching_location)
                startListeningLocation()
            }
        } else {
            stopListeningLocation()
            searchView.apply {
                isEnabled = true
                isClickable = true
            }
            val location = settings.manualLocation
            searchView.text = location?.toString()
                ?: "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435"
        }
    }

    private fun startListeningLocation() {
        (activity as? LocationActivity)?.apply {
            // updateView runs on every resume and toggle, so the check keeps the fragment from
            // being registered twice.
            if (!hasListener(this@LocationFragment)) addListener(this@LocationFragment)
        }
    }

    private fun stopListeningLocation() {
        (activity as? LocationActivity)?.apply {
            removeListener(this@LocationFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        updateView()
    }

    override fun onPause() {
        super.onPause()
        stopListeningLocation()
    }

    override fun onUserLocationChanged(activity: LocationActivity, location: UserLocation) {
        // Manual mode keeps its own text, so updates are ignored unless automatic location is on.
        if (settings.autoLocation) searchView.text = location.toString()
    }
}
