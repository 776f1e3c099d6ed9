/*
 * Handles taps on OneSignal push notifications. If the launch URL has a numeric path segment, the
 * handler opens that article in ScrollArticleActivity. Otherwise it hands the URL to whatever app
 * can view it. A blank or missing URL opens nothing, but the result is still logged. Any
 * exception, such as no app being able to view the URL, is caught and logged so the callback never
 * throws.
 */
package com.bririzo.notification

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.bririzo.article.ScrollArticleActivity
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal

class PushNotificationHandler(val context: Context) : OneSignal.OSNotificationOpenedHandler {

    override fun notificationOpened(result: OSNotificationOpenedResult) {
        try {
            val url = result.notification.launchURL
            if (!url.isNullOrBlank()) {
                val extractedId = extractArticleId(url)
                if (extractedId != null) {
                    val intent = ScrollArticleActivity.createIntent(context, extractedId)
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            }
            val json = result.toJSONObject().toString()
            Log.i(javaClass.simpleName, "Received push notification: $json")
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "Failed to handle notification", e)
        }
    }

    // The article id is the last numeric path segment of the launch URL
    private fun extractArticleId(url: String?): Long? {
        if (url == null) return null
        // Segments are walked last to first. For example, /news/1234/some-title yields 1234,
        // because "some-title" fails toLong and the scan moves on.
        val path = Uri.parse(url).pathSegments.asReversed()
        for (s in path) {
            if (s.isBlank()) continue
            try {
                // toLong throws on non-numeric text and on numbers too large for a Long; such
                // segments are skipped.
                return s.toLong()
            } catch (e: Exception) {
            }
        }
        return null
    }

}
