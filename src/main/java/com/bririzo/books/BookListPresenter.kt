/*
 * Keeps a paged list of books and the list of book types for a BookListFragment, and reloads the
 * books when the filter, the search or the stored book data change. Two inner pagers query
 * BooksService. When either pager's result changes, its onResultChanged pushes that result into
 * the attached view, and attaching a view pushes both current results at once. Book pages are
 * flattened into one adapter list in which a loading page becomes a LoadingItem and a failed page
 * becomes its error object. The change-stream subscriptions opened in init stay open until destroy
 * is called.
 */
package com.bririzo.books

import android.util.Log
import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.util.Pager
import com.bririzo.view.recycler.LoadingItem
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * pageSize sets both the page length and the offset step of each book query, and myBooks is fixed
 * for the presenter's lifetime.
 */
class BookListPresenter(
        val app: MainApplication,
        val myBooks: Boolean,
        val pageSize: Int = 30
) : Presenter<BookListFragment> {
    private val typesPager = BookTypesPager(app.books)
    private val pager = BookPager(app.books)

    /**
     * The setter reloads only on a real change, so assigning an equal set does nothing, and
     * BookPager reads the new value when it builds its next query.
     */
    var filterTypes: Set<Long> = emptySet()
        set(value) {
            if (value != field) {
                field = value
                requestReload()
            }
        }

    var searchQuery: String? = null
        set(value) {
            if (value != field) {
                field = value
                requestReload()
            }
        }

    private var downloadStatusSubscription: Subscription? = null

    private var changedSubscription: Subscription? = null

    private var refreshSubscription: Subscription? = null

    /**
     * Attaching a view pushes both the types and the books right away; setting null only detaches
     * and pushes nothing.
     */
    override var view: BookListFragment? = null
        set(value) {
            field = value
            if (value != null) {
                updateViewTypes()
                updateView()
            }
        }

    init {
        // Page 0 of both pagers starts loading before any view is attached, and the results reach
        // the view when it is set.
        requestReset()
        // A burst of status events yields one refresh, 100 ms after the last event in the burst.
        downloadStatusSubscription = app.books.bookDownloadStatusChanged
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onError(e: Throwable) {

                    }

                    override fun onNext(t: Long) {
                        refreshBookDownloadStatus()
                    }

                    override fun onCompleted() {
                    }
                })

        // Book changes are debounced for 200 ms, so a batch of writes causes a single reload of
        // the loaded pages.
        changedSubscription = app.books.booksChangedSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    requestReload()
                }

    }

    /**
     * The subscriptions reach the presenter through their callbacks, and unsubscribing here
     * releases them.
     */
    override fun destroy() {
        changedSubscription?.unsubscribe()
        downloadStatusSubscription?.unsubscribe()
        refreshSubscription?.unsubscribe()
    }

    override fun requestReload() {
        // Unlike requestReset, this clears neither pager and leaves the types pager untouched.
        pager.reloadAllPages(true)
    }

    fun requestReset() {
        // Both pagers are cleared and then restarted from page 0.
        typesPager.clear()
        typesPager.getPage(0).load(true)
        pager.clear()
        pager.getPage(0).load(true)
    }

    fun requestNextPage() {
        // The page index equals the number of existing pages, so with 3 pages loaded this requests
        // page 3, which BookPager turns into offset 3 * 30 = 90.
        pager.getPage(pager.pages.size).load(true)
    }

    fun readyToLoadNextPage(): Boolean {
        // Do not request next page when last is loading/loaded with error/no results
        return pager.pages.lastOrNull()?.let {
            // The method also returns false when no page exists yet.
            !it.loading && it.error == null && it.result?.isNotEmpty() == true
        } ?: false
    }

    fun refreshBookDownloadStatus() {
        // Result may also hold loading items and errors, only books are queried
        pager.result?.let {
            // The status query runs on the io scheduler. Afterwards the whole adapter list is
            // pushed again, not just the queried books. A newer refresh replaces a running one.
            refreshSubscription?.unsubscribe()
            // Filtering leaves only Book entries, so LoadingItem and error entries are never sent
            // to the status query.
            refreshSubscription = Observable.just(it.mapNotNull {
                if (it is Book) it else null
            }).map { books ->
                app.books.queryBooksDownloadStatus(books)
                // The query's return value is discarded and the same list is emitted, so onNext
                // only has to push the list again.
                books
            }.subscribeOn(Schedulers.io())
             .observeOn(AndroidSchedulers.mainThread())
             .subscribe(object : Observer<List<Book>> {
                 override fun onNext(t: List<Book>) {
                     updateView()
                 }

                 override fun onCompleted() {

                 }

                 override fun onError(e: Throwable) {
                     Log.w("BookListPresenter", "Download status query failed", e)
                 }
             })
        }
    }

    private fun updateView() {
        view?.let {
            // When the pager has no result, an empty list is pushed instead of null.
            it.adapterItems = pager.result ?: emptyList<Any>()
        }
    }

    private fun updateViewTypes() {
        view?.let {
            @Suppress("UNCHECKED_CAST")
            it.types = typesPager.result as? List<BookType>
        }
    }

    private inner class BookTypesPager(val books: BooksService) : Pager<List<BookType>, List<Any>>() {
        override fun buildQueryObservable(page: Int): Observable<List<BookType>> {
            // The page number is ignored, so every page queries the full type list.
            return books.queryTypes()
        }

        override fun onMapPagesToResult(pages: List<Pager<List<BookType>, List<Any>>.Page>): List<Any> {
            // Pages without a result, whether loading or failed, add nothing to the types list.
            return pages.mapNotNull { it.result }.flatten()
        }

        override fun onResultChanged() {
            super.onResultChanged()
            updateViewTypes()
        }
    }

    private inner class BookPager(val books: BooksService) : Pager<List<Book>, List<Any>>() {
        override fun buildQueryObservable(page: Int): Observable<List<Book>> {
            return books.queryBooks(BooksService.BookQuery(
                    types = filterTypes,
                    search = searchQuery,
                    inMyBooks = if (myBooks) true else null,
                    offset = page * pageSize,
                    count = pageSize
            ))
        }

        override fun onMapPagesToResult(pages: List<Pager<List<Book>, List<Any>>.Page>): List<Any> {
            return pages.map {
                // The order matters: a page that has a result shows it even while loading again,
                // and a loading marker shows only when no result exists yet.
                when {
                    it.result != null -> it.result!!
                    it.loading -> listOf(LoadingItem())
                    it.error != null -> listOf(it.error!!)
                    else -> emptyList()
                }
            }.flatten()
        }

        override fun onResultChanged() {
            super.onResultChanged()
            updateView()
        }
    }
}
