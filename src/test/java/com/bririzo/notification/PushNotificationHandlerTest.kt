/*
 * Checks, under Robolectric, what tapping a push notification starts. Each tap hands a payload to
 * the push SDK's opened-notification receiver activity, then collects the activities queued on the
 * application shadow. An article link must open the article reader with the article's id and a
 * new-task flag, and no VIEW intent. Any other link must produce a VIEW intent for that exact URL.
 */
package com.bririzo.notification

import android.content.Intent
import com.bririzo.article.ScrollArticleActivity
import com.bririzo.idle
import com.onesignal.NotificationOpenedReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationHandlerTest {

    /** Taps a push whose payload carries the launch URL: Android starts the SDK's receiver with it. */
    private fun tap(url: String): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Clears the queue first so the returned list holds only what this tap started, not what
        // earlier taps queued.
        app.clearNextStartedActivities()
        val payload = JSONObject().put("alert", "Новость дня")
            .put("custom", JSONObject().put("i", "push-" + url.hashCode()).put("u", url).toString())
        val tapped = Intent(RuntimeEnvironment.getApplication(), NotificationOpenedReceiver::class.java)
            .putExtra("onesignalData", payload.toString()).putExtra("androidNotificationId", url.hashCode())
        Robolectric.buildActivity(NotificationOpenedReceiver::class.java, tapped).create()
        idle()
        // Drains the queue until nextStartedActivity gives null.
        return generateSequence { app.nextStartedActivity }.toList()
    }

    @Test
    fun openedPushOpensItsArticleOrElseTheBrowser() {
        val article = tap("http://localhost:8765/articles/1003/obshchiny-evropy")
        // Passes the whole list as the message, so a failure shows everything that did start.
        assertEquals(article.toString(), emptyList<Intent>(), article.filter { it.action == Intent.ACTION_VIEW })
        val reader = article.single { it.component?.className == ScrollArticleActivity::class.java.name }
        assertEquals(1003L, reader.getLongExtra(ScrollArticleActivity.EXTRA_ARTICLE_ID, 0))
        assertTrue(reader.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val browser = tap("http://localhost:8765/special/").filter { it.action == Intent.ACTION_VIEW }
        assertEquals(listOf("http://localhost:8765/special/"), browser.map { it.dataString })
    }
}
