/*
 * Handles DownloadManager broadcasts. When a download completes, it tells the books service, looks
 * up the book that owns the download id, and shows a notification from the main thread. When a
 * download notification is clicked, it restarts MainActivity in a fresh task so that it shows
 * books.
 */
package com.bririzo.app

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bririzo.books.Book
import com.bririzo.books.BooksService
import rx.Observer
import rx.android.schedulers.AndroidSchedulers

class DownloaderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                context.mainApp.books.notifyBookDownloaded()
                // If the extra is absent, the default 0 is returned, which the check below treats
                // as having no id.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                Log.d(javaClass.simpleName, "Download Complete: id=$downloadId")
                if (downloadId == 0L)
                    return
                context.mainApp.books
                        .queryBooks(BooksService.BookQuery(downloadId = downloadId))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<List<Book>> {
                            override fun onNext(t: List<Book>) {
                                t.firstOrNull()?.let {
                                    // Only the first matching book is used. The flag is true when
                                    // the completed download is that book's trial download.
                                    context.mainApp.notifications.showBookDownloaded(it, it.trialDownloadId == downloadId)
                                }
                            }

                            override fun onError(e: Throwable) {
                                Log.e("DownloaderReceiver", "Failed to query the downloaded book", e)
                            }

                            override fun onCompleted() {
                            }

                        })

            }
            DownloadManager.ACTION_NOTIFICATION_CLICKED -> {
                val ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS)
                Log.d(javaClass.simpleName, "Notification clicked: ids=$ids")
                val mainIntent = Intent(context, MainActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes any existing task, so MainActivity becomes the
                // new root. NEW_TASK is required because a receiver's context has no task.
                mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                mainIntent.action = "com.bririzo.app.MainActivity.ACTION_SHOW_BOOKS"
                context.startActivity(mainIntent)
            }
        }
    }

}
