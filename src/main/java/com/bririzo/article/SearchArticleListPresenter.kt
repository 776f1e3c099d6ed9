/*
 * Drives a paged article search list. Changing the query clears the pager and loads the first
 * page, and later pages are requested one at a time. Whenever the pager's result changes, its
 * pages are flattened into adapter items and pushed to the attached view. Attaching a view
 * immediately shows the current result.
 */
package com.bririzo.article

import com.bririzo.app.MainApplication
import com.bririzo.app.Presenter
import com.bririzo.network.PageQuery
import com.bririzo.network.QueryResult
import com.bririzo.util.Pager
import com.bririzo.view.recycler.LoadingItem

import rx.Observable

class SearchArticleListPresenter(
    val app: MainApplication,
    val pageSize: Int
) :
    Presenter<SearchArticleListFragment> {

    override var view: SearchArticleListFragment? = null
        set(value) {
            field = value
            if (value != null) {
                updateView()
            }
        }

    var query: String = ""
        set(value) {
            // Setting the same text again does nothing, so an unchanged query never discards the
            // pages already loaded.
            if (value != query) {
                field = value
                requestReset()
            }
        }

    private val pager = SearchPager(app.articles)

    override fun destroy() {
        pager.clear()
    }

    override fun requestReload() {
        pager.reloadAllPages()
    }

    fun requestReset() {
        pager.clear()
        pager.getPage(0).load(true)
    }

    fun requestNextPage() {
        // The next index equals the number of pages held, so with two pages loaded this asks for
        // index 2, which buildQueryObservable sends as page 3.
        pager.getPage(pager.pages.size).load(true)
    }

    /**
     * True only when the last page has finished without an error and returned at least one item.
     * An empty page counts as the end of results, and having no pages gives false.
     */
    fun readyToLoadNextPage() = pager.pages.lastOrNull()?.let {
        !it.loading && it.error == null && it.result?.items?.isNotEmpty() ?: false
    } ?: false

    private fun updateView() {
        val view = view ?: return
        view.adapterItems = pager.result ?: emptyList()
    }

    private inner class SearchPager(val articles: ArticleService) : Pager<QueryResult<Article>, List<Any>>() {
        override fun buildQueryObservable(page: Int): Observable<QueryResult<Article>> =
            articles.querySearch(query, PageQuery(page + 1, pageSize))

        override fun onMapPagesToResult(pages: List<Page>): List<Any> =
            pager.pages.map {
                val result = it.result
                val loading = it.loading
                val error = it.error
                // A page with a result shows its items even while it is loading; otherwise it
                // shows one loading placeholder, the error object itself, or nothing.
                when {
                    result != null -> result.items
                    loading -> listOf(LoadingItem())
                    error != null -> listOf(error)
                    else -> emptyList()
                }
            }.flatten()

        override fun onResultChanged() {
            super.onResultChanged()
            updateView()
        }
    }
}
