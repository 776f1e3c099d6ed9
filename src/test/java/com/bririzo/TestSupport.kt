package com.bririzo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bririzo.app.MainActivity
import com.bririzo.app.SplashActivity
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
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
}

/**
 * Starts the program the way Android does: the launcher activity with the given intent data, then
 * the activity it starts.
 */
fun launch(data: android.net.Uri? = null): ActivityController<out Activity> {
    StubServer.start()
    val intent = android.content.Intent(android.content.Intent.ACTION_MAIN).setData(data)
        .setClassName("com.bririzo", SplashActivity::class.java.name)
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    val next = shadowOf(splash).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(next.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, next).setup()
}

/** The articles home after a start from the launcher, filled from the stand-in server. */
fun launchMain(): MainActivity {
    val main = launch().get() as MainActivity
    idleUntil(what = "the articles home") { main.texts().size > 10 }
    return main
}
