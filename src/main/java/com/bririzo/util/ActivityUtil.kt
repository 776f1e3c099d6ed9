/*
 * Locks an activity to portrait when its screen-size class looks like a phone's.
 */
package com.bririzo.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

object ActivityUtil {

    fun requestPortraitOnPhones(activity: Activity) {
        val screenSize = activity.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        // The masked size passes when OR-ing it into NORMAL or into SMALL leaves that constant
        // unchanged; a size failing both keeps the current orientation request.
        if (screenSize or Configuration.SCREENLAYOUT_SIZE_NORMAL == Configuration.SCREENLAYOUT_SIZE_NORMAL
            || screenSize or Configuration.SCREENLAYOUT_SIZE_SMALL == Configuration.SCREENLAYOUT_SIZE_SMALL)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

}
