// Stand-in for the MyTracker analytics SDK (com.my.tracker:mytracker-sdk), which no registry here
// serves. It keeps the members the app calls and records the events; nothing is sent anywhere.
package com.my.tracker

import android.app.Application

object MyTracker {

    class TrackerConfig {
        fun setTrackingLocationEnabled(enabled: Boolean) {}
    }

    class TrackerParams {
        fun setCustomUserId(id: String?) {}
    }

    private val config = TrackerConfig()
    private val params = TrackerParams()

    /** Events tracked since the start, name and parameters, newest last. */
    val events = ArrayList<Pair<String, Map<String, String>?>>()

    @JvmStatic
    fun getTrackerConfig() = config

    @JvmStatic
    fun getTrackerParams() = params

    @JvmStatic
    fun initTracker(key: String, app: Application) {}

    @JvmStatic
    fun trackEvent(name: String, eventParams: Map<String, String>?) {
        events += name to eventParams
    }

    @JvmStatic
    fun trackLoginEvent(userId: String, vkConnectId: String?) {
        events += "login" to mapOf("user_id" to userId)
    }
}
