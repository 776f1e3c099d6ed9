package com.bririzo.notification

import android.content.Intent
import com.bririzo.article.ScrollArticleActivity
import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationHandlerTest {

    /** The result the SDK builds when a push whose payload carries the launch URL is opened. */
    private fun opened(url: String): OSNotificationOpenedResult {
        val payload = JSONObject().put("alert", "Новость дня")
            .put("custom", JSONObject().put("i", "push-1").put("u", url).toString())
        val notification = OSNotification::class.java.getDeclaredConstructor(JSONObject::class.java)
            .apply { isAccessible = true }.newInstance(payload)
        return OSNotificationOpenedResult(notification, OSNotificationAction(OSNotificationAction.ActionType.Opened, null))
    }

    @Test
    fun openedPushOpensItsArticleOrElseTheBrowser() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The handler the application gave the SDK at start
        val handler = OneSignal::class.java.getDeclaredField("notificationOpenedHandler")
            .apply { isAccessible = true }.get(null) as OneSignal.OSNotificationOpenedHandler

        handler.notificationOpened(opened("http://localhost:8765/articles/1003/obshchiny-evropy"))
        val reader = app.nextStartedActivity
        assertEquals(ScrollArticleActivity::class.java.name, reader.component!!.className)
        assertEquals(1003L, reader.getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))
        assertTrue(reader.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        handler.notificationOpened(opened("http://localhost:8765/special/"))
        val browser = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://localhost:8765/special/", browser.dataString)
    }
}
