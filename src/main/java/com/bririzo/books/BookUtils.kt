/*
 * Handles book actions from the UI: opening details, mapping a book id and trial flag to a storage
 * path, and the two button handlers. The primary button acts on the full book and the secondary on
 * the trial. Each handler first checks its in-progress flag and shows a short toast, then opens
 * the reading sheet when the status is 8, and otherwise starts requestDownloadBook. That method
 * subscribes to BooksService.downloadBooks on the main thread and reports only errors.
 */
package com.bririzo.books

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bririzo.app.mainApp
import rx.Observer
import rx.android.schedulers.AndroidSchedulers

object BookUtils {
    fun viewBookDetails(activity: Activity, book: Book) {
        val intent = BookDetailsActivity.showBook(activity, book.id)
        activity.startActivity(intent)
    }

    /**
     * For example, id 42 with trial set gives "books/42_trial.epub", which BooksContentProvider
     * resolves under the external files directory.
     */
    fun bookSubPath(id: Long, trial: Boolean): String {
        return "books/${id}_${if (trial) "trial" else "full"}.epub"
    }


    fun onPrimaryButtonClick(activity: Activity, book: Book) {
        if (book.bookDownloading) {
            Toast.makeText(activity, "\u041a\u043d\u0438\u0433\u0430 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442\u0441\u044f", Toast.LENGTH_SHORT).show()
        } else {
            when {
                // 8: download finished
                book.bookStatus == 8 -> {
                    readBook(activity, book, false)
                }
                book.bought || book.free -> {
                    requestDownloadBook(activity, book, false)
                }
                else -> {
                    // This branch shows a long toast and then downloads anyway, just like the
                    // bought or free case.
                    Toast.makeText(activity, "\u041f\u043e\u043a\u0443\u043f\u043a\u0430 \u043a\u043d\u0438\u0433 \u0435\u0449\u0435 \u043d\u0435 \u0440\u0435\u0430\u043b\u0438\u0437\u043e\u0432\u0430\u043d\u0430, \u043d\u043e \u043a\u043d\u0438\u0433\u0430 \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u0430", Toast.LENGTH_LONG).show()
                    requestDownloadBook(activity, book, false)
                }
            }
        }
    }

    fun onSecondaryButtonClick(activity: Activity, book: Book) {
        if (book.trialDownloading) {
            Toast.makeText(activity, "\u0424\u0440\u0430\u0433\u043c\u0435\u043d\u0442 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u0442\u0441\u044f", Toast.LENGTH_SHORT).show()
        } else {
            when {
                // 8: download finished
                book.trialStatus == 8 -> {
                    readBook(activity, book, true)
                }
                else -> {
                    requestDownloadBook(activity, book, true)
                }
            }
        }
    }

    fun readBook(context: Context, book: Book, trial: Boolean) {
        // Only an AppCompatActivity can host the bottom sheet, so any other context does nothing.
        if (context is AppCompatActivity) {
            val bottomSheet = OpenBookSheetFragment.newInstance(
                    bookId = book.id,
                    trial = trial
            )
            bottomSheet.show(context.supportFragmentManager, "book_chooser")

        }
    }

    fun requestDownloadBook(activity: Activity, book: Book, trial: Boolean) {
        // The storage state is only logged, and the download starts whatever it is.
        val mediaState = Environment.getExternalStorageState()
        Log.d(BookUtils::class.java.simpleName, "External storage state: $mediaState")

        val books = activity.mainApp.books

        // Only one id is sent, onNext values are ignored, and the error toast appends the
        // exception's text.
        books.downloadBooks(booksId = longArrayOf(book.id), trial = trial)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Int> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        Toast.makeText(activity, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435: $e", Toast.LENGTH_LONG).show()
                    }

                    override fun onNext(t: Int) {
                    }

                })

    }
}
