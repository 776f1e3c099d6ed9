/*
 * Sends each event to Firebase Analytics and to MyTracker. For MyTracker, the Bundle is flattened
 * into a string map, and login events go through MyTracker's login call instead.
 */
package com.bririzo.analytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.my.tracker.MyTracker

class AppAnalytics(
        val firebase: FirebaseAnalytics
) {
    fun logEvent(name: String, params: Bundle?) {
        firebase.logEvent(name, params)

        val mapParams = if (params != null) {
            val map = HashMap<String, String>()
            for (key in params.keySet()) {
                val obj = params[key]
                // Null values are dropped, and every other value is stored as its toString().
                if (obj != null) {
                    map[key] = obj.toString()
                }
            }
            map
        } else
            null

        // A login event reaches MyTracker only if its params hold a non-null user_id. Firebase
        // still gets the event either way.
        if (name == EVENT_LOGIN) {
            val userId = mapParams?.get(PARAM_USER_ID)
            if (userId != null) {
                MyTracker.trackLoginEvent(userId, null)
            }
        } else {
            MyTracker.trackEvent(name, mapParams)
        }
    }

    fun setUserProperty(name: String, value: String?) {
        firebase.setUserProperty(name, value)
    }

    companion object {
        const val EVENT_LOGIN = "user_login"
        const val PARAM_USER_ID = "user_id"
    }
}
