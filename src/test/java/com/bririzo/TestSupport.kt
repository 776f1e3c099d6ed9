package com.bririzo

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.app.MainActivity
import com.bririzo.app.SplashActivity
import com.bririzo.util.GlobalCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the main looper, with the stand-in server's answers arriving on background threads, until
 * the condition holds; fails after the timeout.
 */
fun idleUntil(timeoutMs: Long = 15_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}

/** Visible texts under the view, in layout order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Activity.texts() = window.decorView.texts()

/** Lets the main looper run a second on. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

fun View.find(match: (View) -> Boolean): View? = when {
    match(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
    else -> null
}

/** Taps the text as a finger would: the nearest view around it that takes clicks. */
fun View.tap(text: String) {
    var v: View = find { it is TextView && it.text.toString() == text } ?: error("no \"$text\" on screen")
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
    idle()
}

/** The activity this one started last, started as Android would. */
fun Activity.opened(): ActivityController<out Activity> {
    val next = shadowOf(this).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(next.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, next).setup()
}

/** Where a page of the stand-in server sends the browser at its end. */
fun redirectOf(url: String): String = (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
    .run { instanceFollowRedirects = false; getHeaderField("Location") }

fun <T> com.bririzo.network.JsonParser<T>.parse(json: String): T = android.util.JsonReader(java.io.StringReader(json)).use { parse(it) }

/**
 * Starts the program the way Android does: the launcher activity with the given intent data, then
 * the activity it starts.
 */
fun launch(data: android.net.Uri? = null): ActivityController<out Activity> {
    StubServer.start()
    // A start begins a new process: no article read yet, the reminders' throttle unset
    com.bririzo.article.ArticleActivity.readArticlesIds.clear()
    com.bririzo.notification.SchedulerService::class.java.getDeclaredField("notificationsLastUpdate").apply { isAccessible = true }.setLong(null, 0L)
    val intent = android.content.Intent(android.content.Intent.ACTION_MAIN).setData(data)
        .setClassName("com.bririzo", SplashActivity::class.java.name)
    return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get().opened()
}

/** A start from the launcher up to the articles home, filled from the stand-in server. */
fun launchHome(): ActivityController<out Activity> = launch().also { start ->
    idleUntil(what = "the articles home") { start.get().texts().size > 10 }
}

fun launchMain(): MainActivity = launchHome().get() as MainActivity

/**
 * Sends the screen to the background with its state saved, brings it back, then closes it for good:
 * nothing it parked in GlobalCache on the way may stay there.
 */
fun ActivityController<out Activity>.backgroundReturnAndClose() {
    val parked = GlobalCache.items.keys.toSet()
    pause().stop().saveInstanceState(Bundle()).restart().start().resume()
    pause().stop().destroy()
    assertEquals(parked, GlobalCache.items.keys.toSet())
}
