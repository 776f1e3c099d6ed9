/*
 * Pages through the results of an Rx query one page at a time, keeps the state of each page, and
 * merges all pages into one result. `getPage` creates pages as they are needed. Each `Page`
 * subscribes itself as the observer of `buildQueryObservable(index)`, with delivery on the Android
 * main thread. Its callbacks report back to the outer pager. The pager then recomputes the shared
 * `loading` and `error` flags and rebuilds `result` through `onMapPagesToResult`.
 */
package com.bririzo.util

import android.util.Log
import rx.Observable
import rx.Observer
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

public abstract class Pager<R, M> {

    val pages = ArrayList<Page>()
    var result: M? = null
    var error: Throwable? = null
        set(value) {
            // The hook fires only on a real change, so setting the same error again stays silent.
            if (value != field) {
                field = value
                onErrorStateChanged()
            }
        }
    var loading = false
        set(value) {
            if (value != field) {
                field = value
                onLoadingStateChanged()
            }
        }

    /**
     * Fills every gap up to `index`. For example, `getPage(3)` on an empty pager adds pages 0 to 3
     * in order, so a page's list position always equals its `index`.
     */
    public fun getPage(index: Int): Page {
        while (index >= pages.size) {
            pages.add(Page(pages.size))
        }
        return pages[index]
    }

    public fun reloadAllPages(force: Boolean = false) {
        pages.forEach { it.load(force) };
    }

    public fun clear() {
        pages.forEach { it.cancel() }
        pages.clear()
    }

    /**
     * `pages.size` is always one past the end, so this appends exactly one page and loads it.
     */
    public fun loadNextPage() {
        getPage(pages.size).load(true)
    }

    protected open fun onErrorStateChanged() {
    }

    protected open fun onLoadingStateChanged() {
    }

    public abstract fun onMapPagesToResult(pages: List<Page>): M

    protected abstract fun buildQueryObservable(page: Int): Observable<R>

    protected open fun onPageStartLoading(page: Page) {
        // The page being started has already cleared its own error, so this keeps the first
        // failure still held by the other pages.
        error = pages.map { it.error }.filterNotNull().firstOrNull()

        if (!loading) {
            loading = true
        }

        updateResult()
    }

    protected open fun onPageError(page: Page) {
        Log.w(javaClass.simpleName, "Page ${page.index} loading failed", page.error)
        // Keeps the first error reported rather than the latest.
        if (error == null)
            error = page.error
        // Stays true while any other page is still in flight.
        loading = pages.any { it.loading }
        updateResult()
    }

    protected open fun onPageLoaded(page: Page) {
        loading = pages.any { it.loading }
        updateResult()
    }

    protected open fun onPageCanceled(page: Page) {
        loading = pages.any { it.loading }
        updateResult()
    }

    public fun updateResult() {
        result = onMapPagesToResult(pages);
        onResultChanged()
    }

    protected open fun onResultChanged() {
    }

    inner class Page(
            val index: Int,
            var result: R? = null,
            var error: Throwable? = null,
            var loading: Boolean = false,
            var subscription: Subscription? = null
    ) : Observer<R> {

        /**
         * Without `force`, a page that is already loading is left alone. With `force`, its running
         * subscription is dropped and the query starts again.
         */
        public fun load(force: Boolean = false) {
            if (!force) {
                if (loading) {
                    return
                }
            }
            subscription?.unsubscribe()
            loading = true
            // An earlier failure is forgotten, so a reload that succeeds leaves no error behind.
            error = null
            // Called before subscribing, so the pager is marked as loading before any result can
            // arrive.
            onPageStartLoading(this)
            subscription = buildQueryObservable(index)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this)
        }

        /**
         * Cancelling a page that is not loading does nothing.
         */
        public fun cancel() {
            if (loading) {
                subscription?.unsubscribe()
                loading = false
                onPageCanceled(this)
            }
        }

        /**
         * The page counts as loaded on its first item. A later item replaces `result` and triggers
         * the hook again.
         */
        override fun onNext(t: R) {
            loading = false
            result = t
            onPageLoaded(this)
        }

        override fun onCompleted() {
        }

        override fun onError(e: Throwable) {
            loading = false
            error = e
            onPageError(this)
        }

    }

}
