package com.bririzo

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.sync.SyncService
import com.bririzo.view.FilterChipsView
import com.bririzo.view.recycler.AnyAdapter
import java.io.File
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * Does Android's part for the services the app starts: while the main looper runs until the
 * condition holds, each start request for SyncService runs the service.
 */
fun runSync(what: String, condition: () -> Boolean) {
    val app = RuntimeEnvironment.getApplication()
    idleUntil(what = what) {
        generateSequence { shadowOf(app).nextStartedService }
            .filter { it.component?.className == SyncService::class.java.name }
            .forEach { Robolectric.buildService(SyncService::class.java, it).create().startCommand(0, 1) }
        condition()
    }
}

/**
 * Does the download manager's part: every queued download is fetched from its address into its
 * destination, marked successful and announced with DOWNLOAD_COMPLETE.
 */
fun finishDownloads() {
    val app = RuntimeEnvironment.getApplication()
    val manager = Shadow.extract<ShadowDownloadManager>(app.getSystemService(DownloadManager::class.java))
    for (id in 1L..100L) {
        val request = Shadow.extract<ShadowDownloadManager.ShadowRequest>(manager.getRequest(id) ?: continue)
        if (request.status == DownloadManager.STATUS_SUCCESSFUL) continue
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
    }
}

/** The first view of the tree, itself included, that takes clicks. */
fun View.clickTarget(): View? = if (hasOnClickListeners()) this else
    (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).clickTarget() } }

/** Scrolls the list to the item, as a finger would, and gives its view. */
fun RecyclerView.show(position: Int): View {
    scrollToPosition(position)
    idleUntil(what = "item $position laid out") { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The row of the first adapter item that matches, scrolled into view. */
fun RecyclerView.rowOf(match: (Any) -> Boolean): View {
    val position = (adapter as AnyAdapter).items.indexOfFirst(match)
    check(position >= 0) { "no matching item in ${(adapter as AnyAdapter).items}" }
    return show(position)
}

/** Taps the filter chip with the title. */
fun FilterChipsView.pick(title: String) = (0 until childCount).map { getChildAt(it) }.first { title in it.texts() }.performClick()

/** Taps the row of the first matching item, as a finger on it would. */
fun RecyclerView.tap(match: (Any) -> Boolean) {
    rowOf(match).clickTarget()!!.performClick()
    idleUntil { true }
}
