/*
 * Shows the details of one book whose id comes from the launching Intent. onCreate builds the
 * toolbar, wires the book view's two buttons and shows the loading state. onResume subscribes this
 * activity, as an Observer, to a stream that re-queries the book whenever download status or the
 * book list changes. onPause cancels that subscription. Each result arrives on the main thread in
 * onNext, which fills the book view, builds the styled publisher and description text, and stores
 * the book for later button clicks.
 */
package com.bririzo.books

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bririzo.R
import com.bririzo.app.mainApp
import com.bririzo.books.view.BookView
import com.bririzo.extension.visible
import com.bririzo.util.ActivityUtil
import com.bririzo.view.AppToolbarView
import com.bririzo.view.ThreeStateLayout

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class BookDetailsActivity : AppCompatActivity(), Observer<List<Book>>, AppToolbarView.OnButtonClickListener, View.OnClickListener {
    lateinit var toolbarView: AppToolbarView
    lateinit var stateLayout: ThreeStateLayout
    lateinit var bookView: BookView
    lateinit var descriptionView: TextView

    private var subscription: Subscription? = null
    private var book: Book? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityUtil.requestPortraitOnPhones(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_book_details)

        toolbarView = findViewById(R.id.app_toolbar)
        stateLayout = findViewById(R.id.three_state)
        bookView = findViewById(R.id.book)
        descriptionView = findViewById(R.id.description)

        toolbarView.title = getString(R.string.book_details_title)
        toolbarView.menuIcon?.setImageResource(R.drawable.ic_arrow_left_24)
        toolbarView.menuIcon?.visible = true
        toolbarView.optionsIcon?.visible = false
        toolbarView.onButtonClickListener = this

        // Taps on these buttons reach onClick, which ignores them until onNext has stored a book.
        bookView.findViewById<View>(R.id.button_primary).setOnClickListener(this)
        bookView.findViewById<View>(R.id.button_secondary).setOnClickListener(this)

        // Grid mode gives both views the same horizontal padding and keeps their existing top and
        // bottom padding.
        if (resources.getBoolean(R.bool.grid_mode)) {
            val padding = resources.getDimensionPixelSize(R.dimen.card_wide_mode_padding)
            descriptionView.setPadding(padding, descriptionView.paddingTop, padding, descriptionView.paddingBottom)
            bookView.setPadding(padding, bookView.paddingTop, padding, bookView.paddingBottom)
        }

        // Loading stays visible until the first onNext or onError replaces it.
        stateLayout.showLoading()
    }

    override fun onResume() {
        super.onResume()
        val service = mainApp.books
        // A missing extra gives -1, and that value is still passed to the query.
        val bookId = intent.getLongExtra(EXTRA_BOOK_ID, -1)
        // Download-status and book-list changes are merged and debounced by 200 ms, so a burst of
        // events runs one query. startWith(1) runs the first query at once.
        subscription = Observable.merge(service.bookDownloadStatusChanged, service.booksChangedSubject)
            .debounce(200, TimeUnit.MILLISECONDS)
            .startWith(1)
            .flatMap { service.queryBooks(BooksService.BookQuery(bookIds = longArrayOf(bookId))) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        // This pairs with the new subscription made in each onResume, so no results arrive while
        // paused and every resume starts with a fresh query.
        subscription?.unsubscribe()
    }

    override fun onButtonClick(view: AppToolbarView, id: Int): Boolean {
        if (id == R.id.menu) {
            finish()
            return true
        }
        return false
    }

    override fun onClick(v: View) {
        val book = this.book ?: return
        when (v.id) {
            R.id.button_primary -> BookUtils.onPrimaryButtonClick(this, book)
            R.id.button_secondary -> BookUtils.onSecondaryButtonClick(this, book)
        }
    }

    override fun onCompleted() { }

    /**
     * Under the Rx contract, an error ends the stream, so the screen gets no more updates until
     * the next onResume subscribes again.
     */
    override fun onError(e: Throwable) {
        stateLayout.showError(e)
    }

    override fun onNext(t: List<Book>) {
        // On an empty result, the stored book and the filled views keep their previous values.
        if (t.isEmpty()) {
            stateLayout.showEmpty()
            return
        }

        stateLayout.showContent()

        // Only the first book is used, since the query asks for a single id.
        val book = t.first()
        this.book = book

        val spannable = SpannableStringBuilder()

        // The gray span covers only the header and its ":\n". For example, a 9-character header
        // gives a span from 0 to 11, and the value after it stays uncolored.
        if (!book.publisher.isNullOrBlank()) {
            val start = spannable.length
            spannable.append(getString(R.string.book_publisher_header)).append(":\n")
            spannable.setSpan(ForegroundColorSpan(Color.GRAY), start, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The blank line separates this section from the description. If there is no
            // description, the text ends with these two newlines.
            spannable.append(book.publisher).append("\n\n")
        }

        if (!book.description.isNullOrBlank()) {
            val start = spannable.length
            spannable.append(getString(R.string.book_description_header)).append(":\n")
            spannable.setSpan(ForegroundColorSpan(Color.GRAY), start, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.append(book.description)
        }

        bookView.book = book
        // When both fields are blank, the text is set to an empty string.
        descriptionView.text = spannable
    }

    companion object {
        const val EXTRA_BOOK_ID = "book_id"

        /**
         * Only builds the Intent, and the caller must start it.
         */
        fun showBook(context: Context, bookId: Long): Intent {
            return Intent(context, BookDetailsActivity::class.java).putExtra(EXTRA_BOOK_ID, bookId)
        }
    }
}
