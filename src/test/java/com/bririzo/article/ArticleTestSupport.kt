package com.bririzo.article

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.app.mainApp
import com.bririzo.idleUntil
import com.bririzo.show
import com.bririzo.sync.SyncService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The fragments of type F shown in the activity, at any depth. */
inline fun <reified F : Fragment> FragmentActivity.fragments(): List<F> = allFragments(supportFragmentManager.fragments).filterIsInstance<F>()

fun allFragments(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + allFragments(it.childFragmentManager.fragments) }

/** Calls a method of the page script's "app" object, as the page would, and gives what it started. */
fun Activity.js(webView: WebView, name: String, vararg args: String): Intent? {
    val app = shadowOf(webView).getJavascriptInterface("app")
    app.javaClass.methods.single { it.name == name }.apply { isAccessible = true }.invoke(app, *args)
    return shadowOf(this).nextStartedActivity
}

/** Taps the item, or its child with the given id. */
fun RecyclerView.tap(position: Int, id: Int = View.NO_ID) {
    val view = show(position)
    (if (id == View.NO_ID) view else view.findViewById<View>(id)).performClick()
}

/** An article of the given type with nothing else, as the lists get them. */
fun article(id: Long, type: Article.Type = Article.Type.Long) = Article(id, "Статья $id", null, 0, 0, 0, null, null, 0,
    emptyList(), emptyList(), type, emptyList(), null, 0, Article.Content("", null, null, null, null, null), null)

/**
 * Runs the sync of every entity that MainActivity asks for at its start, as Android would start the
 * service, not a favourites sync an earlier test's debounce may have queued.
 */
fun syncAsAtStart() {
    val app = RuntimeEnvironment.getApplication()
    val intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == SyncService::class.java.name && it.extras == null }
    Robolectric.buildService(SyncService::class.java, intent).create().startCommand(0, 1)
    val local = ArticleService.LocalQuery(issueIds = longArrayOf(3, 6))
    idleUntil(what = "Torah and authors synced") { app.mainApp.articles.queryLocalImmediate(local).size == 3 + 54 }
}

fun List<Any>.articleIds() = filterIsInstance<Article>().map { it.id }
