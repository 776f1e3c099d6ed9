/*
 * Flattens paged query results into one list of items, loading markers and errors, and tells
 * whether another page may be requested.
 */
package com.bririzo.util

import com.bririzo.network.QueryResult
import com.bririzo.view.recycler.LoadingItem

abstract class BasicQueryResultPager<T> : Pager<QueryResult<T>, List<Any>>() {

    override fun onMapPagesToResult(pages: List<Page>): List<Any> {
        return pages.map { page ->
            when {
                page.result != null -> page.result!!.items
                page.loading -> listOf(LoadingItem())
                page.error != null -> listOf(page.error!!)
                else -> emptyList<Any>()
            }
        }.flatten() as List<Any>
    }

    fun canLoadNextPage(): Boolean {
        val lastPage = pages.lastOrNull() ?: return false
        val items = lastPage.result?.items
        // An empty last result is taken as the end of the data.
        return !lastPage.loading && lastPage.error == null && items?.isNotEmpty() == true
    }

}
